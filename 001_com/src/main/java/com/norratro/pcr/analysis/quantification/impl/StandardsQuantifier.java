package com.norratro.pcr.analysis.quantification.impl;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.curve.LinearRegression;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.quantification.Quantifier;

import java.text.DecimalFormat;
import java.text.Format;
import java.util.ArrayList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.Using;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypeDefault;
import org.tornetro.io.filetypes.impl.IOFileLoader;
import org.tornetro.io.filetypes.impl.IOFileSaver;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.transformer.PathStep;
import org.tornetro.vector.Vec;

/**
 * An {@link Quantifier} that quantifies using
 * a set of standards for which the copy numbers are known.
 * The 'points' of the standards are stored as x-points - the
 * log10 of the copy number - and y-points - the cycle
 * of quantification (cq) for the curves.
 */
public class StandardsQuantifier extends BeanDefault implements Quantifier, Immutable {
	
	private static final Format format4dp = new DecimalFormat("0.####");
	private static final Format format3dp = new DecimalFormat("0.###");
	private static final Format format2dp = new DecimalFormat("0.##");
	private static final double LN_2 = Math.log(2.0);
	
	/**
	 * Distance in log10 copies below which points are treated as merged
	 */
	public static final double LOG_MERGE_RADIUS = 0.001;

	private final Prop<CList<Vec>> points;
	
	/**
	 * The efficiency calculated for the PCR
	 */
	private final Prop<Double> efficiency;
	
	/**
	 * The number of copies of target that will produce a cq of 20
	 */
	private final Prop<Double> quantityForCQ20;
	
	/**
	 * The r-squared of the standards curve
	 */
	private final Prop<Double> rSquared;

	/**
	 * The RMS error of the standards curve, in cq - this is the error in
	 * a point on the curve (i.e. in y terms).
	 */
	private final Prop<Double> rmsError;
	
	/**
	 * The gradient of the standard curve (in cq per decade copy number)
	 */
	private final Prop<Double> gradient;
	
	/**
	 * The cq intercept of the standard curve, i.e. the cq at a quantity of 1
	 */
	private final Prop<Double> offset;
	
	private final Prop<String> equation;

	private final Prop<StandardsQuantifierSource> source;
	
	private final Prop<EfficiencyQuantifier> inputEfficiencyQuantifier;
	
	private final boolean derived;
	
	public static final PropName<String> EQUATION = PropName.create(String.class, "equation");
	public static final PropName<StandardsQuantifierSource> SOURCE = PropName.create(StandardsQuantifierSource.class, "source");
	public static final PropName<Double> EFFICIENCY = PropName.create(Double.class, "efficiency");
	
	private static final FileType FILE_TYPE = new FileTypeDefault(
			FileTypeDefault.ext("PCR Standards Quantifier", ".psf"));

	private static final FileLoader<StandardsQuantifier> FILE_LOADER = new IOFileLoader<StandardsQuantifier>(
			PCR.getIOSystem(), StandardsQuantifier.class, FILE_TYPE);

	private static final FileSaver<StandardsQuantifier> FILE_SAVER = new IOFileSaver<StandardsQuantifier>(
			PCR.getIOSystem(), FILE_TYPE);
	
	public static final PathStep<StandardsQuantifier, EfficiencyQuantifier> toInputEfficiencyQuantifier = new PathStep<StandardsQuantifier, EfficiencyQuantifier>() {
		@Override
		public Prop<EfficiencyQuantifier> transform(StandardsQuantifier start) {
			return start.inputEfficiencyQuantifier();
		}
	};
	
	public static final PathStep<StandardsQuantifier, String> toEquation= new PathStep<StandardsQuantifier, String>() {
		@Override
		public Prop<String> transform(StandardsQuantifier start) {
			return start.equation();
		}
	};
	
	/**
	 * Keeps the first value seen within each LOG_MERGE_RADIUS. Later values are compared only with
	 * kept values, so the result depends on order. For example, 1.0, 1.0008 and 1.0016 give 1.0
	 * and 1.0016.
	 */
	public static List<Double> distinctLogQuantities(List<Vec> points) {
		List<Double> distinct = new ArrayList<Double>();
		for (Vec point : points) {
			double newQ = point.x();
			boolean toAdd = true;
			for (Double existingQ : distinct) {
				if (willMerge(newQ, existingQ)) {
					toAdd = false;
				}
			}
			
			if (toAdd) {
				distinct.add(newQ);
			}
		}
		
		return distinct;
	}
	
	/**
	 * Returns a quantifier for the points, derived from a quantifier, or null if no quantifying possible.
	 */
	public static StandardsQuantifier create(List<Vec> points, Quantifier quantifier) {
		if (points == null || points.isEmpty()) {
			return null;
		}
		
		List<Double> distinctQuantities = distinctLogQuantities(points);
		
		// A single distinct quantity cannot fit a line, so the slope is taken from the given
		// quantifier's efficiency. Only an EfficiencyQuantifier can supply one; any other gives
		// null.
		if (distinctQuantities.size() == 1) {
			// one distinct quantity - treat this as the only abs. quantification point
			// and use the efficiency of the given quantifier for the curve
			if (quantifier instanceof EfficiencyQuantifier) {
				EfficiencyQuantifier eQ = (EfficiencyQuantifier) quantifier;
				double efficiency = eQ.effectiveEfficiency().get();
				double q = Math.pow(10.0, CurveUtils.findMeanInIndexInterval(points, 0));
				double cq = CurveUtils.findMeanInIndexInterval(points, 1);
				
				double rSquared = 1.0;
				double rmsError = 0.0;
				
				// calculate q estimate for a cq of 20
				double q20 = q / Math.pow(efficiency, 20.0 - cq);
				
				return new StandardsQuantifier(points, efficiency, q20, rSquared, rmsError, StandardsQuantifierSource.EXPERIMENT_STANDARDS, true, eQ);
			} else {
				// cannot quantify
				return null;
			}
		}
		
		// Reaching here means there are at least two distinct quantities, so the regression has a
		// defined slope.
		LinearRegression lR = LinearRegression.on(points);
		double rSquared = lR.rSquared();
		double gradient = lR.gradient();
		double rmsError = lR.rmse();
		// Efficiency is 10^(-1/gradient). A gradient of -3.32 cq per decade gives E ≈ 2.0.
		double efficiency = 1 / Math.pow(10.0, 1.0 / gradient);
		// calculate q estimate for a cq of 20
		double q20 = Math.pow(10.0, lR.xForY(20.0));
		
		return new StandardsQuantifier(points, efficiency, q20, rSquared, rmsError, StandardsQuantifierSource.EXPERIMENT_STANDARDS, true, null);
	}
	
	private StandardsQuantifier(List<Vec> points, double efficiency, double quantityForCQ20, double rSquared, 
			double rmsError, EfficiencyQuantifier inputEfficiencyQuantifier) {
		// This and the deserialising constructor always mark the source as IMPORTED.
		this(points, efficiency, quantityForCQ20, rSquared, rmsError, StandardsQuantifierSource.IMPORTED, false, inputEfficiencyQuantifier);
	}
		
	/**
	 * Intended for deserialisation
	 */
	@Using({"points", "efficiency", "quantityForCQ20", "rSquared", "rmsError"})
	private StandardsQuantifier(List<Vec> points, double efficiency, double quantityForCQ20, double rSquared, double rmsError) {
		this(points, efficiency, quantityForCQ20, rSquared, rmsError, StandardsQuantifierSource.IMPORTED, false, null);
	}
	
	private StandardsQuantifier(List<Vec> points, double efficiency, double quantityForCQ20, double rSquared, 
			double rmsError, StandardsQuantifierSource source, boolean derived, EfficiencyQuantifier inputEfficiencyQuantifier) {
		// The points are wrapped in a new CList.
		this.points = createList(Vec.class, "points", CListDefault.create(points));
		this.efficiency = create("efficiency", efficiency);
		this.quantityForCQ20 = create("quantityForCQ20", quantityForCQ20);
		this.rSquared = create("rSquared", rSquared);
		this.rmsError = create("rmsError", rmsError);
		// Inverts the efficiency formula used in create. For example, E=2 gives a gradient of
		// about -3.32, and with q20=1e6 the offset is 20 + 3.32*6 ≈ 39.93.
		double gradient = 1 / Math.log10(1 / efficiency);
		this.gradient = create("gradient", gradient);
		double offset = 20.0 - (gradient * Math.log10(quantityForCQ20));
		this.offset = create("offset", offset);
		List<Double> distinctQuantities = distinctLogQuantities(points);
		String equation = "<html>" + PCR.CQ_STRING + "=" + format2dp(gradient) + " log₁₀(q) + " + format2dp(offset)
				+ ", E=" + format3dp(efficiency);
		
		// With two distinct quantities the line passes through both, so r² and error would carry
		// no information.
		if (distinctQuantities.size() > 2) {
			// r-squared and error are only quoted with more than two distinct quantities
			equation += ", r²=" + format4dp(rSquared) + ", Error=" + format3dp(rmsError);
		}
		
		equation += "</html>";
		this.equation = create("equation", equation);
		this.source = create(StandardsQuantifierSource.class, "source", source);
		this.derived = derived;
		
		this.inputEfficiencyQuantifier = create(EfficiencyQuantifier.class, "inputEfficiencyQuantifier", inputEfficiencyQuantifier);
	}
	
	/* we display html so that font can be formatted */
	
	public static final String format4dp(double d) {
		// Each formatter wraps the number in bold blue HTML. That only renders inside the "<html>"
		// equation string.
		return "<b><font color=#0000c0>" + format4dp.format(d) + "</font></b>";
	}
	
	public static final String format3dp(double d) {
		return "<b><font color=#0000c0>" + format3dp.format(d) + "</font></b>";
	}
	
	public static final String format2dp(double d) {
		return "<b><font color=#0000c0>" + format2dp.format(d) + "</font></b>";
	}
	
	public static boolean willMerge(double q1, double q2) {
		return Math.abs(q1 - q2) < LOG_MERGE_RADIUS; 
	}

	@Override
	public double correctedCQ(CQCall call) {
		double efficiency = this.efficiency.get();
		// Scales cq by ln(E)/ln(2). For example, E=1.9 and cq 20 give about 18.52.
		double powerToEfficiencyToGetTriple = LN_2 / Math.log(efficiency);
		
		// rescale the cq to the cycles an efficiency of 2 would need
		return call.cq().get() / powerToEfficiencyToGetTriple;
	}

	@Override
	public boolean canAbsolutelyQuantify() {
		// Only quantifiers built by create are derived. The imported and deserialising
		// constructors always pass false.
		return this.derived; // only standards derived here are known to contain
		// standards, imported ones may not
	}

	@Override
	public double quantity(CQCall call) {
		double efficiency = this.efficiency.get();
		// For example, E=2, cq 18 and q20=1000 give 2^2 * 1000 = 4000.
		return Math.pow(efficiency, (20 - call.cq().get())) * this.quantityForCQ20.get();
		// a decreased cq means an increase in quantity
		// note no correction for total PCR size or DNA size is done
	}
	
	/**
	 * @return the points
	 */
	public Prop<CList<Vec>> points() {
		return points;
	}

	/**
	 * @return the efficiency
	 */
	public Prop<Double> efficiency() {
		return efficiency;
	}

	/**
	 * @return the quantityForCQ20
	 */
	public Prop<Double> quantityForCQ20() {
		return quantityForCQ20;
	}

	/**
	 * @return the rSquared
	 */
	public Prop<Double> rSquared() {
		return rSquared;
	}

	/**
	 * @return the rmsError
	 */
	public Prop<Double> rmsError() {
		return rmsError;
	}

	/**
	 * @return the gradient
	 */
	public Prop<Double> gradient() {
		return gradient;
	}

	/**
	 * @return the offset
	 */
	public Prop<Double> offset() {
		return offset;
	}
	
	/**
	 * @return the equation
	 */
	public Prop<String> equation() {
		return equation;
	}

	/**
	 * @return the source
	 */
	public Prop<StandardsQuantifierSource> source() {
		return source;
	}

	/**
	 * @return the inputEfficiencyQuantifier
	 */
	public Prop<EfficiencyQuantifier> inputEfficiencyQuantifier() {
		return inputEfficiencyQuantifier;
	}
	
	/**
	 * @return the derived
	 */
	@Override
	public boolean derived() {
		return derived;
	}

	@Override
	public String toString() {
		return "Standards (" +  points().get().size() + "), E " + efficiency().get() + ", cq 20 -> " + quantityForCQ20().get() + ", derived? " + derived();
	}
	
	public static final FileLoader<StandardsQuantifier> fileLoader() {
		return FILE_LOADER;
	}

	public static final FileSaver<StandardsQuantifier> fileSaver() {
		return FILE_SAVER;
	}
}
