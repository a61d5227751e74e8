package com.norratro.pcr.analysis.quantification.impl;

import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.CurveCorrectionMode;
import com.norratro.pcr.analysis.quantification.Quantifier;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.NewInstanceSource;
import org.tornetro.util.Source;
import org.tornetro.view.info.Illustrated;

/**
 * Settings for a quantitative analysis. These consist of
 * 
 *  - Quantifiers for each target
 *  - Optional excluded wells
 *  - Calibrator sample to be used for any RQs
 *  
 * Target-specific settings will be provided by subclasses.
 * 
 */
public abstract class QAnalysisSettings<TS> extends BeanDefault implements AnalysisSettings, Illustrated {
 
	// Adaptive deconvolution default values
	private static final double AD_BETA = 1.0;
	/**
	 * These defaults are used only when the settings are first constructed. Values already held in
	 * an existing settings bean are not affected by a change here.
	 */
	private static final double AD_THETA = 0.0;
	private static final int AD_NSTEPS = 10;
	private static final double AD_INITIAL_STEP_SIZE = 0.5;
	private static final int AD_IGNORE_WAVELENGTHS_BELOW = 10;

	/**
	 * Target-related settings
	 */
	private final Prop<CMap<PCRTarget, TS>> targetSettings;

	/**
	 * Quantifiers to be used for analysis
	 */
	private final Prop<CMap<PCRTarget, Quantifier>> quantifiers;

	/**
	 * Optional excluded wells
	 */
	private final Prop<AnalysisExclusionList> exclusions;

	/**
	 * Optional calibrator sample for RQ calculation
	 */
	private final Prop<Sample> referenceSample;
	
	/**
	 * Default illustrative icon
	 */
	private final Prop<ImmutableIcon> illustration;
	
	/**
	 * Type of target settings for this analysis
	 */
	private final Class<TS> targetSettingsClass;
	
	/**
	 * Curve correction mode
	 */
	private final Prop<CurveCorrectionMode> curveCorrectionMode;

	/**
	 * Adaptive deconvolution settings
	 */
	private final Prop<Boolean> enableAdaptiveDeconvolution;
	/**
	 * Each adaptive deconvolution parameter is an editable prop so that views and PathSteps can
	 * bind to it. None of these values is range-checked here.
	 */
	private final Prop<Double> beta;
	private final Prop<Double> theta;
	private final Prop<Integer> nSteps;
	private final Prop<Integer> ignoreWavelengthsBelow;
	private final Prop<Double> initialStepSize;
	private final Prop<Boolean> fixedAdaptiveDeconvolutionBackgroundCycle;
	
	/**
	 * Target settings source for making more target settings
	 */
	public Source<TS> targetSettingsSource() {
		// This returns a new source on every call. That source builds TS instances from
		// targetSettingsClass, so TS needs a constructor NewInstanceSource can call.
		return NewInstanceSource.create(targetSettingsClass);
	}
	
	/**
	 * Create, with default settings and given type for target settings
	 * @param targetSettingsClass
	 * @param icon - default illustrative icon
	 */
	public QAnalysisSettings(Class<TS> targetSettingsClass,
			ImmutableIcon icon) {
		// Assign this before the props are built, because targetSettingsSource() depends on it.
		this.targetSettingsClass = targetSettingsClass;
		
		// Create
		targetSettings = editableMap(PCRTarget.class, targetSettingsClass, "targetSettings");
		quantifiers = editableMap(PCRTarget.class, Quantifier.class, "quantifiers");
		exclusions = editable(AnalysisExclusionList.class, "exclusions", new AnalysisExclusionList());
		// Null means there is no calibrator sample. Code that computes RQ has to handle this empty
		// case.
		referenceSample = editable(Sample.class, "referenceSample", (Sample) null);
		// The illustration comes from the constructor argument and is not editable, unlike every
		// other prop here.
		illustration = create("illustration", icon);
		// Curve correction defaults to FULL. The prop is hidden from the default bean view below,
		// so users do not see this choice there.
		curveCorrectionMode = editable(CurveCorrectionMode.class, "curveCorrectionMode", CurveCorrectionMode.FULL);
		// Adaptive deconvolution is enabled by default. The fixed background cycle defaults to
		// false, but QAnalysisSettingsAdjuster can switch it on.
		enableAdaptiveDeconvolution = editable("enableAdaptiveDeconvolution", true);
		beta = editable("beta", AD_BETA);
		theta = editable("theta", AD_THETA);
		nSteps = editable("nSteps", AD_NSTEPS);
		ignoreWavelengthsBelow = editable("ignoreWavelengthsBelow", AD_IGNORE_WAVELENGTHS_BELOW);
		initialStepSize = editable("initialStepSize", AD_INITIAL_STEP_SIZE);
		fixedAdaptiveDeconvolutionBackgroundCycle = editable("fixedAdaptiveDeconvolutionBackgroundCycle", false);
		
		// Don't display optional props by default
		exclusions.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		referenceSample.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		illustration.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		curveCorrectionMode.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	}

	@Override
	public abstract Analysis makeAnalysis(Experiment experiment);

	/**
	 * Target-related settings
	 * @return
	 */
	public Prop<CMap<PCRTarget, TS>> targetSettings() {
		return targetSettings;
	}

	/**
	 * Quantifiers to be used for analysis
	 * @return
	 */
	public Prop<CMap<PCRTarget, Quantifier>> quantifiers() {
		return quantifiers;
	}

	/**
	 * Optional calibrator sample for RQ calculation
	 * @return
	 */
	public Prop<Sample> referenceSample() {
		return referenceSample;
	}

	/**
	 * Curve correction mode
	 * @return
	 */
	public Prop<CurveCorrectionMode> curveCorrectionMode() {
		return curveCorrectionMode;
	}
	
	/**
	 * Adaptive deconvolution enabled
	 * @return
	 */
	public Prop<Boolean> enableAdaptiveDeconvolution() {
		return enableAdaptiveDeconvolution;
	}
	
	/**
	 * Force adaptive deconvolution to select same background cycle for each well
	 * @return
	 */
	public Prop<Boolean> fixedAdaptiveDeconvolutionBackgroundCycle() {
		return fixedAdaptiveDeconvolutionBackgroundCycle;
	}
	
	/**
	 * Adaptive deconvolution parameter beta
	 * @return
	 */
	public Prop<Double> beta() {
		return beta;
	}
	
	/**
	 * Adaptive deconvolution parameter theta
	 * @return
	 */
	public Prop<Double> theta() {
		return theta;
	}
	
	/**
	 * Adaptive deconvolution number of iteration steps
	 * @return
	 */
	public Prop<Integer> nSteps() {
		return nSteps;
	}
	
	/**
	 * Ignore spectral wavelengths below this index in adaptive deconvolution
	 * @return
	 */
	public Prop<Integer> ignoreWavelengthsBelow() {
		return ignoreWavelengthsBelow;
	}

	/**
	 * Adaptive deconvolution initial step size
	 * @return
	 */
	public Prop<Double> initialStepSize() {
		return initialStepSize;
	}
	
	@Override
	public Prop<ImmutableIcon> illustration() {
		return illustration;
	}

	/**
	 * Optional excluded wells
	 * @return
	 */
	public Prop<AnalysisExclusionList> exclusions() {
		return exclusions;
	}

	/**
	 * Paths to get from the settings object to various props
	 */
	public static final class Paths {
		
		/**
		 * This is a generic method rather than a field, so each caller gets a PathStep typed to
		 * its own TS. A new anonymous instance is created on every call.
		 */
		public static final <T> PathStep<QAnalysisSettings<T>,CMap<PCRTarget, T>> toTargetSettings() {
			return new PathStep<QAnalysisSettings<T>, CMap<PCRTarget, T>>() {
				@Override
				public Prop<CMap<PCRTarget, T>> transform(QAnalysisSettings<T> settings) {
					return settings.targetSettings();
				}
			};
		}

	}

	/***********************************************
	 * Convenience PathSteps to go directly to props
	 **********************************************/
	
	public static final PathStep<QAnalysisSettings<?>, CMap<PCRTarget,Quantifier>> toQuantifiers =
		new PathStep<QAnalysisSettings<?>, CMap<PCRTarget, Quantifier>>() {
		@Override
		public Prop<CMap<PCRTarget, Quantifier>> transform(QAnalysisSettings<?> settings) {
			return settings.quantifiers();
		}
	};
	
	public static final PathStep<QAnalysisSettings<?>,AnalysisExclusionList> toExclusions =
		new PathStep<QAnalysisSettings<?>, AnalysisExclusionList>() {
		@Override
		public Prop<AnalysisExclusionList> transform(QAnalysisSettings<?> settings) {
			return settings.exclusions();
		}
	};
	
	public static final PathStep<QAnalysisSettings<?>,Sample> toReferenceSample =
		new PathStep<QAnalysisSettings<?>, Sample>() {
		@Override
		public Prop<Sample> transform(QAnalysisSettings<?> settings) {
			return settings.referenceSample();
		}
	};
	
	public static final PathStep<QAnalysisSettings<?>,CurveCorrectionMode> toCurveCorrectionMode =
		new PathStep<QAnalysisSettings<?>, CurveCorrectionMode>() {
		@Override
		public Prop<CurveCorrectionMode> transform(QAnalysisSettings<?> settings) {
			return settings.curveCorrectionMode();
		}
	};
	
	public static final PathStep<QAnalysisSettings<?>,Boolean> toEnableAdaptiveDeconvolution =
		new PathStep<QAnalysisSettings<?>, Boolean>() {
		@Override
		public Prop<Boolean> transform(QAnalysisSettings<?> settings) {
			return settings.enableAdaptiveDeconvolution();
		}
	};
	
	public static final PathStep<QAnalysisSettings<?>,Boolean> toFixedAdaptiveDeconvolutionBackgroundCycle =
		new PathStep<QAnalysisSettings<?>, Boolean>() {
		@Override
		public Prop<Boolean> transform(QAnalysisSettings<?> settings) {
			return settings.fixedAdaptiveDeconvolutionBackgroundCycle();
		}
	};
	
	public static final PathStep<QAnalysisSettings<?>,Double> toBeta =
		new PathStep<QAnalysisSettings<?>, Double>() {
		@Override
		public Prop<Double> transform(QAnalysisSettings<?> settings) {
			return settings.beta();
		}
	};
	
	public static final PathStep<QAnalysisSettings<?>,Double> toTheta =
		new PathStep<QAnalysisSettings<?>, Double>() {
		@Override
		public Prop<Double> transform(QAnalysisSettings<?> settings) {
			return settings.theta();
		}
	};

	/**
	 * This path gives the iteration count, which defaults to AD_NSTEPS (10).
	 */
	public static final PathStep<QAnalysisSettings<?>,Integer> toNSteps =
		new PathStep<QAnalysisSettings<?>, Integer>() {
		@Override
		public Prop<Integer> transform(QAnalysisSettings<?> settings) {
			return settings.nSteps();
		}
	};

	/**
	 * This path gives the wavelength index threshold, which defaults to
	 * AD_IGNORE_WAVELENGTHS_BELOW (10).
	 */
	public static final PathStep<QAnalysisSettings<?>,Integer> toIgnoreWavelengthsBelow =
		new PathStep<QAnalysisSettings<?>, Integer>() {
		@Override
		public Prop<Integer> transform(QAnalysisSettings<?> settings) {
			return settings.ignoreWavelengthsBelow();
		}
	};

	public static final PathStep<QAnalysisSettings<?>,Double> toInitialStepSize =
		new PathStep<QAnalysisSettings<?>, Double>() {
		@Override
		public Prop<Double> transform(QAnalysisSettings<?> settings) {
			return settings.initialStepSize();
		}
	};

}
