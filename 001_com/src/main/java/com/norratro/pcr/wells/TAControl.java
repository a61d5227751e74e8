package com.norratro.pcr.wells;

import java.util.Arrays;
import java.util.List;

import org.tornetro.bean.Bean;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.table.ValueExporter;
import org.tornetro.view.info.Described;
import org.tornetro.view.info.Illustrated;
import org.tornetro.view.info.Named;

/**
 * Interface for a wells control, which might be pre-defined (for example, 
 * a normal target assignment, a positive control, etc) or user-defined. For
 * user-defined controls, we define a meaning like "peaks expected in some ranges,
 * some level of amplification"
 */
public interface TAControl extends Bean, Immutable, Comparable<TAControl>, Illustrated, Named, Described
{
	/**
	 * The kind of target this control stands for, such as a plain assignment or a control type.
	 */
	public Prop<TargetType> type();
	
	public Prop<String> typeDescription();
	
	public Prop<Double> quantity();
	
	/** If true, this is a control for SNP/genotype/identification purposes, meaning that 
	 * identifying replicates should be ungrouped for this control; note that controls
	 * might be repeated in several wells and therefore regarded as replicates, but that
	 * for detection of other peaks you'd want to keep them separate.
	 */
	public Prop<Boolean> genotypeControl();
	
	/**
	 * Returns a new control rather than changing this one, as controls are immutable.
	 */
	public TAControl makeCopyWithChangedQuantity(double qty);
	
	/**
	 * Test peaks with this control: return any peaks that are unexpected; peaks are problems if expected and missing,
	 * or unexpected and present.
	 * @param peakTimes times of peaks from analysis
	 * @return problems, one for each problematic peak 
	 */
	public List<Problem> peaksTest(List<Double> peakTimes, String desc);
	
	/**
	 * Test calculated cq with this control:
	 * @param cqCalculation
	 * @return problems found
	 */
	public List<Problem> cqTest(Double cqCalculation, String desc);
	
	/**
	 * Whether amplification should be seen in wells using this control.
	 */
	public boolean amplificationExpected();
	
// TODO make use of same name/color props as in PCRTarget? Prop<String> name(); Prop<Color> color
	
	/**
	 * Gives the control name; empty for a plain TargetAssignment, and a
	 * detailed string for custom controls
	 */
	public static Transformer<Object, String> NAME_TRANSFORMER = new Transformer<Object, String>() {
		@Override
		public String transform(Object o) {
			// The name "TargetAssignment" marks a plain assignment and is shown as blank; custom
			// Cq-and-Tm controls show a detailed string instead of the name.
			String s = ((TAControl)o).name().get();
			if(s.equals("TargetAssignment")) return "";
			else {
				if (((TAControl)o).isCustomControl())
					if (o instanceof CqAndTmTAControl)
						return ((CqAndTmTAControl)o).toDetailedString();
				return s;
			}
		}
	};

	/**
	 * Gives the control type as a string
	 */
	public static Transformer<Object, String> TYPE_TRANSFORMER = new Transformer<Object, String>() {
		@Override
		public String transform(Object o) {
			// String concatenation gives "null" instead of throwing when the type is unset.
			return ""+((TAControl)o).type().get();
		}
	};
	
	public static Transformer<Object, String> QUANTITY_TRANSFORMER = new Transformer<Object, String>() {
		@Override
		public String transform(Object o) {
			// A missing quantity is shown as "null".
			return "" + ((TAControl)o).quantity().get();			
		}
	};

	/** {@link ValueExporter} to copy/paste to/from clipboard in various formats */
	public static final ValueExporter EXPORTER = new ValueExporter(TAControl.class, Arrays.asList(
			NAME_TRANSFORMER, TYPE_TRANSFORMER, QUANTITY_TRANSFORMER), "Control", "Type", "Quantity");

	/**
	 * True for user-defined controls, which NAME_TRANSFORMER shows in detail.
	 */
	public boolean isCustomControl();
}
