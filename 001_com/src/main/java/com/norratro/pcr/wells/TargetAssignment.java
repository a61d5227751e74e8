package com.norratro.pcr.wells;

import com.norratro.pcr.view.wells.TextIcon;

import java.awt.Color;
import java.text.DecimalFormat;
import java.text.Format;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.io.Using;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * Assignment of a target to a well. This either identifies the target as a known
 * standard of a given quantity, an unknown, or a negative control.
 * <p>
 * An attempt has been made to make these immutable where possible.
 * 
 * Note, the {@link TargetAssignment#hashCode()} does not include the name.  
 * The {@link #compareTo(TAControl)} method is stricter.
 */
public class TargetAssignment extends BeanDefault implements TAControl {
	
	private static final Icon standardIcon = new TextIcon("S", Color.orange, Color.black);
	private static final Icon unknownIcon  = new TextIcon("U", Color.white , Color.black);
	private static final Icon negativeIcon = new TextIcon("N", Color.blue  , Color.white);
	
	/**
	 * Type of target
	 */
	private final Prop<TargetType> type;
	
	/**
	 * Amount of the standard (if {@link #type()} is {@link TargetType#STANDARD})
	 * It could also be a concentration, mass/volume, mmoles/uL or what not
	 */
	private final Prop<Double> quantity;
	
	/**
	 * The hash code
	 */
	private final int hashCode;
	
	/**
	 * Illustration of the assignment
	 */
	private final Prop<ImmutableIcon> illustration;

	/**
	 * The name of the target
	 */
	private final Prop<String> name;

	/**
	 * The description of the target
	 */
	private final Prop<String> description;

	/**
	 * The description of the target type
	 */
	private final Prop<String> typeDescription;

	/**
	 * Format to use when turning quantity into a string
	 */
	private static final Format format = new DecimalFormat("0.####");
	
	/**
	 * Genotyping control flag, shared by all plain target assignments and always false
	 */
	private static final Prop<Boolean> genotypeControl = Props.create("genotypeControl", false);
	
	/**
	 * Create an assignment of the given type and quantity
	 * 
	 * @param type
	 * @param quantity
	 */
	@Using({"type", "quantity"})
	private TargetAssignment(TargetType type, double quantity) {
		this.type = create(TargetType.class, "type", type);
		this.quantity = create("quantity", quantity);
		// Hash covers type, and quantity for standards only, not name, so equal assignments
		// (same type and name, and same quantity for standards) still hash alike.
		this.hashCode = type.hashCode() + (type == TargetType.STANDARD ? 31 * new Double(quantity).hashCode() : 0);
		
		// Specify initial illustration
		Icon iconLocal = null;
		// No default branch: a new TargetType value would leave the icon null here.
		switch(type) {
			case NEGATIVE: iconLocal = negativeIcon; break;
			case STANDARD: iconLocal = standardIcon; break;
			case UNKNOWN: iconLocal = unknownIcon; break;
		}
		illustration = create("illustration", ImmutableIcon.fromIcon(iconLocal));
		
		// Specify initial name & description
		name = create("name", NAME);
		description = create("description", "");
		
		// Recalculated from the type prop, so the text follows any later change of type.
		typeDescription = calculated(String.class, "typeDescription", this.type).returning(new Source<String>() {
			public String get() throws NoInstanceAvailableException {
				return TargetAssignment.this.type.get().toString();
			}
		});
	}
	
	@Override
	public Prop<String> typeDescription() {
		return typeDescription;
	}
	
	/**
	 * Make a new standard target assignment
	 * @param quantity
	 * @return
	 */
	public static final TargetAssignment standard(double quantity) {
		return new TargetAssignment(TargetType.STANDARD, quantity);
	}
	
	/**
	 * Some unknown target assignment
	 * @return
	 */
	public static final TargetAssignment unknown() {
		return UNKNOWN;
	}
	
	/**
	 * Some negative control assignment
	 * @return
	 */
	public static final TargetAssignment negative() {
		return NEGATIVE;
	}
	
	/** Unknown assignment singleton */
	private static final TargetAssignment UNKNOWN = new TargetAssignment(TargetType.UNKNOWN, 0);
	
	/** Negative assignment singleton */
	private static final TargetAssignment NEGATIVE = new TargetAssignment(TargetType.NEGATIVE, 0);

	/**
	 * Type of target
	 * @return the type
	 */
	@Override
	public Prop<TargetType> type() {
		return type;
	}

	/**
	 * Amount of the standard (if {@link #type()} is {@link TargetType#STANDARD})
	 * It could also be a concentration, mass/volume, mmoles/uL or what not
	 * @return the quantity
	 */
	@Override
	public Prop<Double> quantity() {
		return quantity;
	}
	
	/**
	 * Quantity only matters for STANDARD; two UNKNOWN or two NEGATIVE assignments with equal names
	 * are equal whatever their quantities.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o instanceof TargetAssignment) {
			TargetAssignment other = (TargetAssignment) o;
			// Reads the props at call time, so equality can change if type or name is set later,
			// while the hash code stays fixed.
			if (!this.type().get().equals(other.type().get())) return false;
			if (!this.name().get().equals(other.name().get())) return false;			
			if (this.type().get().equals(TargetType.STANDARD)) return this.quantity().get().equals(other.quantity().get());
			else return true;
		} else {
			return false;
		}
	}
	
	@Override
	public int hashCode() {
		return hashCode;
	}

	
	@Override
	public String toString() {
		if (this.type().get().equals(TargetType.STANDARD)) {
			// The format keeps at most four decimals, e.g. 12.5 gives "12.5" and 0.123456 gives
			// "0.1235".
			return TargetType.STANDARD.toString() + ", " + format.format(quantity().get());
		}
		else {
			return this.type().get().toString();
		}
	}
	
	@Override
	public int compareTo(TAControl o) {
		// A null argument sorts after this one.
		if (o == null) return -1;
		else {
			// Order is type (enum declaration order), then name, then quantity for standards only,
			// matching equals.
			int typeCompare = type().get().compareTo(o.type().get());
			if (typeCompare != 0) return typeCompare;
			else {
				int nameCompare = name().get().compareTo(o.name().get());
				if (nameCompare != 0) return nameCompare;
				else {
					if (type().get() == TargetType.STANDARD) {
						// Uses Double.compareTo, so NaN and -0.0 have a defined order.
						return new Double(quantity().get()).compareTo(o.quantity().get());
					} else {
						return 0;
					}
				}
			}
		}
	}

	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}

	@Override
	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<String> description() {
		return description;
	}

	/**
	 * This type of target has no problems by definition.
	 */
	@Override
	public java.util.List<Problem> peaksTest(java.util.List<Double> curves, String target) {
		// A fresh empty list each call, so callers may add to it.
		return new LinkedList<Problem>();
	}

	/**
	 * This type of target has no problems by definition.
	 */
	@Override
	public java.util.List<Problem> cqTest(Double peak, String target) {
		return new LinkedList<Problem>();
	}
	
	/**
	 * Returns false. 
	 */
	@Override
	public boolean isCustomControl() {
		return false;
	}
	
	/**
	 * Returns a copy with the same type but with the changed quantity
	 */
	@Override
	public TAControl makeCopyWithChangedQuantity(double newQuantity) {
		// Name and description are not carried over; the copy starts with NAME and an empty
		// description.
		return new TargetAssignment(type().get(), newQuantity);
	}

	@Override
	public Prop<Boolean> genotypeControl() {
		return genotypeControl;
	}
	
	
	@Override
	public boolean amplificationExpected() {
		// Only standards are expected to amplify; unknowns and negatives are not.
		return TargetType.STANDARD.equals(type.get());
	}
	
	public final static String NAME = "TargetAssignment";
	
	
}
