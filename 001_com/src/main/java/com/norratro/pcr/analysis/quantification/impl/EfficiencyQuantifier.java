package com.norratro.pcr.analysis.quantification.impl;

import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.quantification.Quantifier;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * Simple quantifier based on assuming fixed efficiency
 * at all times (for all amplicons).
 * 
 * May also derive its efficiency from a StandardsQuantifier,
 * for use in analysis steps subsequent to generation of calibration curves.
 */
public class EfficiencyQuantifier extends BeanDefault implements Quantifier {
	
	/**
	 * Natural log of 2, used to get cycles per doubling.
	 */
	private static final double LN_2 = Math.log(2);

	private final Prop<Double> efficiency;
	
	/**
	 * Imported StandardsQuantifier to get efficiency from. May
	 * be null if efficiency is directly specified.
	 */
	private final Prop<StandardsQuantifier> importedStandardsQuantifier;
	
	/**
	 * The efficiency that should be used in computation.
	 * Either equal to efficiency(), or to efficiency() of
	 * importedStandardsQuantifier.
	 */
	private final Prop<Double> effectiveEfficiency;
	
	/**
	 * Path steps let other beans bind to these properties of a selected quantifier.
	 */
	public static final PathStep<EfficiencyQuantifier, Double> toEffectiveEfficiency = 
			new PathStep<EfficiencyQuantifier, Double>() {
		@Override
		public Prop<Double> transform(EfficiencyQuantifier owner) {
			return owner.effectiveEfficiency();
		}
	};
	
	public static final PathStep<EfficiencyQuantifier, StandardsQuantifier> toImportedStandardsQuantifier = 
			new PathStep<EfficiencyQuantifier, StandardsQuantifier>() {
		@Override
		public Prop<StandardsQuantifier> transform(EfficiencyQuantifier owner) {
			return owner.importedStandardsQuantifier();
		}
	};
	
	/**
	 * The default efficiency is 2, meaning a full doubling each cycle.
	 */
	public EfficiencyQuantifier() {
		this(2);
	}
	
	public EfficiencyQuantifier(double eff) {
		this(eff, null);
	}

	public EfficiencyQuantifier(double eff, StandardsQuantifier importedSQ) {
		efficiency = editable("efficiency", eff);
		importedStandardsQuantifier = editableBean(StandardsQuantifier.class, 
				"importedStandardsQuantifier", importedSQ);
		
		//Don't show in views
		importedStandardsQuantifier.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		
		// This is recalculated whenever the imported quantifier or the efficiency changes. An
		// imported quantifier's efficiency overrides the local value.
		effectiveEfficiency = Props.calculatedDouble("effectiveEfficiency", 
				Props.calculationOn(importedStandardsQuantifier(), efficiency())
						.returning(new Source<Double>() {

							@Override
							public Double get() throws NoInstanceAvailableException {
								StandardsQuantifier isq = importedStandardsQuantifier().get();
								if (isq == null) {
									//No imported quantifier, so just use given efficiency
									return efficiency().get();
								} else {
									//An imported quantifier has been given, so we use that
									//efficiency value
									return isq.efficiency().get();
								}
							}
						}));
	}
	
	public Prop<StandardsQuantifier> importedStandardsQuantifier() {
		return importedStandardsQuantifier;
	}
	
	@Override
	public boolean canAbsolutelyQuantify()  {
		// A fixed efficiency yields only relative values, so AQAnalysisUtils gives null for every
		// call under this quantifier.
		return false;
	}
	
	@Override
	public double correctedCQ(CQCall cqCall) {
		// An efficiency of exactly 1 gives a log of 0, so expectedCQ becomes infinite and the
		// result is 0. Values below 1 give a negative result.
		double eff = effectiveEfficiency.get().doubleValue();

		//Cycles per doubling at this efficiency
		double expectedCQ = (LN_2/Math.log(eff));
		
		// Example: efficiency 1.9 gives ln2/ln1.9 ≈ 1.08 cycles per doubling, so a CQ of 20
		// becomes about 18.5 doublings. At efficiency 2 the CQ is unchanged.
		double effCQ = cqCall.cq().get() / expectedCQ;
		
		return effCQ;
	}
	
	/**
	 * It returns 1 only as a placeholder, since canAbsolutelyQuantify is false.
	 */
	@Override
	public double quantity(CQCall cqCall) {
		//Not possible to quantify samples using this quantifier
		return 1;
	}

	public Prop<Double> efficiency() {
		return efficiency;
	}

	public Prop<Double> effectiveEfficiency() {
		return effectiveEfficiency;
	}
	
	/**
	 * This quantifier is not derived from another.
	 */
	@Override
	public boolean derived() {
		return false;
	}
	
	@Override
	public String toString() {
		return "Efficiency set to " + this.effectiveEfficiency().get();
	}
}
