/*
 * Holds the tuning properties for calling Cq values from ModelAmp fits, and runs that analysis
 * over a list of per-well curves. analyse sends each run down one of two paths. The plain path
 * uses one fitting object for every well. The ECAD path fits every early-cycle start for a well in
 * parallel on the shared analysis executor, then picks one candidate per well. Both paths read the
 * properties into locals before fitting, clamp each Cq into the range from 0 to the last x plus an
 * offset (adding a warning when they do), report progress after each well, stop on cancellation,
 * and finally normalise the curves using the stored curve correction mode. The constructor marks
 * most properties with NO_DISPLAY metadata and builds a task that keeps each ID threshold at or
 * below its partner. doSettingsForRun moves ORIGINAL calling logic to BENS_ANSATZ.
 */
package com.norratro.pcr.analysis.cq.modelamp.impl;

import com.norratro.modelamp.ModelAmpFitting;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisException;
import com.norratro.pcr.analysis.CurveCorrectionMode;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.algo.modelamp.CQUsingModelAmp;
import com.norratro.pcr.analysis.algo.modelamp.ECAD;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.CQDyeSettings;
import com.norratro.pcr.analysis.quantification.impl.QAnalysis;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.dye.Dye;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.comparison.ComparisonType;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.values.Values;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.vector.Vec;

/**
 * Settings for dye using modelamp analysis
 */
public class ModelAmpDyeSettings extends BeanDefault implements CQDyeSettings<ModelAmpDyeResult> {
	public static final boolean indeterminateOnlyInPositiveOctant = true;
	public static final boolean indeterminateThresholdGreaterThanPositiveThresholds = false;
	public static final boolean indeterminateThresholdLessThanPositiveThresholds = true;
	public static final boolean indeterminateNegativeCalledAsPositive = true;
	/**
	 * Default for earlyCycleCount. It is also the third argument to normaliseCallCurves in both
	 * paths, because RESTRICTED_NEGATIVE_BASELINE is false and the ternary therefore yields this
	 * value on its own.
	 */
	private static final int NEGATIVE_OFFSET_CYCLES = 3;
	/**
	 * Chooses the third normaliseCallCurves argument: firstEarlyCycle + 3 when true, plain 3 when
	 * false.
	 */
	private static final boolean RESTRICTED_NEGATIVE_BASELINE = false;
	
	// Cq limit offsets beyond the last cycle
	private static final int DEFAULT_LIMIT_OFFSET = 5;	
	/**
	 * With QPI calling logic the Cq limit is the last x itself. For example, a curve ending at x =
	 * 40 clamps at 40, against 45 with DEFAULT_LIMIT_OFFSET.
	 */
	private static final int QPI_LIMIT_OFFSET = 0;
	
	/**
	 * Must be 0 or more; defaults to 3. The plain path passes it as the fitting object's early
	 * cycle count. The ECAD path uses it as the first start of the per-well sweep and also passes
	 * it to normaliseCallCurves and setNegativeEarlyCycleCount.
	 */
	private final Prop<Integer> earlyCycleCount = create("earlyCycleCount",
			NEGATIVE_OFFSET_CYCLES,
			Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0));
	
	/** Should we use the latest inflection or just assume infinity? (time mode only) */
	private final Prop<Boolean> useLatestInflection = editable("useLatestInflection", QAnalysis.analyseByTime());
	
	/** Latest point any inflection can be - only used if useLatestInflection set */
	private final Prop<Double> latestInflection = create("latestInflection", (QAnalysis.analyseByTime() ? 65d : 0d),
			Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0d));
	
	/**
	 * Each of these is handed unchanged to ModelAmpFitting or CQUsingModelAmp.call. ranged
	 * declarations give a default followed by a lower and an upper bound, and every default here
	 * lies inside its bounds.
	 */
	private final Prop<Double> leadFactor = create("leadFactor", 1.5, Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1d));
	private final Prop<Double> inflectionToLeadOut = ranged("inflectionToLeadOut", 1d, -3d, 3d);
	private final Prop<Double> filterStrength = ranged("filterStrength", 2d, 1d, 10d);
	private final Prop<Integer> quadraticWindow = ranged("quadraticWindow", 5, 3, 7);
	private final Prop<Double> minScale = ranged("minScale", 0.001, 0.00001, 0.1);
	private final Prop<Double> minAmplificationRatio = ranged("minAmplificationRatio", 0d, 0d, 1000d);
	
	/** min linear fit ratio */
	private final Prop<Double> minLinearFitRatio = ranged("minLinearFitRatio", (QAnalysis.analyseByTime() ? 1d : 5.011872336272723), 1d, 1000d);
	/**
	 * Passed twice to CQUsingModelAmp.call: once in the minimum-efficiency slot and once in the
	 * slot beside the BENS_ANSATZ flag.
	 */
	private final Prop<Double> minEfficiency = ranged("minEfficiency", 0d, 0d, 4d);
	private final Prop<Double> minInflection = ranged("minInflection", 0d, 0d, 100d);
	/**
	 * The median-baseline switch and its inflection offset (default -3, range -10 to 10) go only
	 * to the fitting constructor.
	 */
	private final Prop<Boolean> useMedianBaseline = editable("useMedianBaseline", false);
	private final Prop<Double> useMedianBaselineInflectionOffset = ranged("useMedianBaselineInflectionOffset", -3.0, -10.0, 10d);
	/**
	 * enforceMinLeadOut and minLeadOut both go to ModelAmpFitting; the switch decides there
	 * whether the value applies.
	 */
	private final Prop<Boolean> enforceMinLeadOut = editable("enforceMinLeadOut", false);
	private final Prop<Double> minLeadOut = ranged("minLeadOut", 0d, 0d, 100d);

	/** should we display the min. amplification ratio filter? */
	private final Prop<Boolean> displayMinAmplificationRatio = editable("displayMinAmplificationRatio", false);
	
	/**
	 * When this is on, CQUsingModelAmp.call receives two (efficiency, linear fit ratio) pairs, the
	 * four properties below, alongside the single minimum efficiency.
	 */
	private final Prop<Boolean> useNonLinearEfficiencyThreshold = editable("useNonLinearEfficiencyThreshold", false);
	private final Prop<Double> minEfficiencyPoint1 = ranged("minEfficiencyPoint1", 1.4, 0d, 4d);
	private final Prop<Double> linearFitRatioForEffPoint1 = ranged("linearFitRatioForEffPoint1", 3.0, 0d, 1000d);
	private final Prop<Double> minEfficiencyPoint2 = ranged("minEfficiencyPoint2", 1.1, 0d, 4d);
	private final Prop<Double> linearFitRatioForEffPoint2 = ranged("linearFitRatioForEffPoint2", 5.0, 0d, 1000d);

	/** Logic for calling qPCR wells */
	private final Prop<CallingLogic> callingLogic = editable(CallingLogic.class, "callingLogic", CallingLogic.ORIGINAL);

	/** minimum value of log(linear fit ratio) for calling */
	private final Prop<Double> minLinearFitRatioLog = editable("minLinearFitRatioLog", 0.5d);

	/** efficiency delta used for calling */
	private final Prop<Double> deltaEfficiency = editable("deltaEfficiency", 0d);
	
	/** linear fit ratio delta used for calling */
	private final Prop<Double> deltaLFR = editable("deltaLFR", 0d);

	/**
	 * Read at the moment each fitting object is built, not copied into the local snapshot with the
	 * other parameters. The same holds for deltaEfficiency, minLinearFitRatioLog and deltaLFR,
	 * which are read inside each call.
	 */
	private final Prop<Boolean> improvedPartialDerivative = editable("improvedPartialDerivative", false);

	/** Return the bean property tracking whether "Improved partial derivative" is on.
	 * @return the bean property tracking whether "Improved partial derivative" is on
	 */
	public Prop<Boolean> improvedPartialDerivative() {
		return improvedPartialDerivative;
	}
	
	/** do we correct curve to some early point or to zero? */
	private CurveCorrectionMode curveCorrectionMode = CurveCorrectionMode.FULL;

	/** should we use ECAD to select best modelamp fit? */
	private final Prop<Boolean> useECAD = editable("useECAD", false);
	
	/** ECAD noise ratio */
	private final Prop<Double> noiseRatio = ranged("noiseRatio", 0.05, 0d, 1d);
	
	/** ECAD efficiency ratio */
	private final Prop<Double> effRatio = ranged("effRatio", 0.87, 0d, 1d);
	
	/** ECAD LFR ratio */
	private final Prop<Double> lfrRatio = ranged("lfrRatio", 0.4, 0d, 1d);
	
	/** ECAD minimum lead in to lead out value */
	private final Prop<Double> minLeadInToLeadOut = editable("minLeadInToLeadOut", 8d);
	
	// Enhanced amplification quality

	/** Amplification quality thresholds, not displayed */
	private final Prop<Double> qThreshold = editable("qThreshold", PCR.settings().enableAmplificationIndeterminateCalling() ? 0.75 : 0.65);	
	/**
	 * pThreshold keeps a fixed default. qThreshold and iThreshold take a higher default when the
	 * global indeterminate-calling feature is on, for example q is 0.75 rather than 0.65.
	 */
	private final Prop<Double> pThreshold = editable("pThreshold", 1.2);
	private final Prop<Double> iThreshold = editable("iThreshold", PCR.settings().enableAmplificationIndeterminateCalling() ? 0.3 : 0.2);

	/**
	 * ID thresholds. The constructor's task lowers each one to its non-ID partner whenever it
	 * would exceed it.
	 */
	private final Prop<Double> qIDThreshold = editable("qIDThreshold", 0.55);	
	private final Prop<Double> pIDThreshold = editable("pIDThreshold", 1.0);
	private final Prop<Double> iIDThreshold = editable("iIDThreshold", 0.1);

	/**
	 * Passed to CQUsingModelAmp.call with the quality thresholds; no other code here reads it.
	 */
	private final Prop<Double> inflectionMarginForIntensity = editable("inflectionMarginForIntensity", 2.0);

	/**
	 * Executor created around the threshold clamp task at the end of the constructor.
	 */
	private final SynchronousTaskExecutor thresholdsExe;

	/** Whether indeterminate calls are enabled; the feature setting must also be on */
	private final Prop<Boolean> indeterminateCallsEnabled = editable("indeterminateCallsEnabled", false);	

	/** Whether to use a minimum lead in to inflection */
	private final Prop<Boolean> useMinLeadInToInflection = editable("useMinLeadInToInflection", false);	
	/**
	 * Passed to ModelAmpFitting together with useMinLeadInToInflection.
	 */
	private final Prop<Double> minLeadInToInflection = editable("minLeadInToInflection", 2.0);	
	
	/** SG filter for amplification quality */
	private final Prop<Boolean> sgFilterForAmplificationQuality = editable("sgFilterForAmplificationQuality", false);	

	/** minimum modelamp efficiency */
	private final Prop<Double> minModelEfficiency = editable("minModelEfficiency", 0d);
	
	/** maximum modelamp efficiency */
	private final Prop<Double> maxModelEfficiency = editable("maxModelEfficiency", 1000d);
	
	/**
	 * Marks the internal tuning properties with NO_DISPLAY metadata, then sets up the ID-threshold
	 * clamp. The field initialisers have already run, so every property referenced here exists.
	 */
	public ModelAmpDyeSettings() {
		// Marks these fitting parameters with NO_DISPLAY metadata. Properties left out of this
		// list, such as earlyCycleCount, minAmplificationRatio, minLinearFitRatio, useECAD and the
		// ECAD ratios, get no such marker.
		leadFactor.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		quadraticWindow.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		minScale.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		filterStrength.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		inflectionToLeadOut.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		minEfficiency.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		minInflection.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		// The latest-inflection pair is marked only in cycle mode. In time mode the plain path
		// actually reads both values, so they stay unmarked.
		if (!QAnalysis.analyseByTime()) {
			useLatestInflection.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
			latestInflection.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		}
		useMedianBaseline.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		useMedianBaselineInflectionOffset.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		enforceMinLeadOut.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		minLeadOut.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		useNonLinearEfficiencyThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		minEfficiencyPoint1.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		linearFitRatioForEffPoint1.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		minEfficiencyPoint2.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		linearFitRatioForEffPoint2.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		callingLogic.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		deltaEfficiency.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		deltaLFR.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		minLinearFitRatioLog.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		improvedPartialDerivative.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		useMinLeadInToInflection.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		minLeadInToInflection.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		sgFilterForAmplificationQuality.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		
		// All six amplification-quality thresholds and the indeterminate switch are marked, along
		// with the model efficiency bounds.
		pThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		qThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		iThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		pIDThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		qIDThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		iIDThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		indeterminateCallsEnabled.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		minModelEfficiency.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		maxModelEfficiency.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		
		/*
		 * if an ID threshold is changed to be greater than its non-ID threshold,
		 * set the ID threshold to the non-ID threshold
		 */
		Task t = BuildTask.on(qThreshold, qIDThreshold, pThreshold, pIDThreshold,
				iThreshold, iIDThreshold)
			.withResponse(new CancellableResponse() {
				@Override
				public void respond(AtomicBoolean stop) {
					// Only the ID side is ever changed. For example, lowering qThreshold to 0.5
					// while qIDThreshold is 0.55 sets qIDThreshold to 0.5; raising qIDThreshold
					// above qThreshold pulls it back to qThreshold.
					if(qIDThreshold.get() > qThreshold.get()) {
						qIDThreshold.set(qThreshold.get());
					}
					if(pIDThreshold.get() > pThreshold.get()) {
						pIDThreshold.set(pThreshold.get());
					}
					if(iIDThreshold.get() > iThreshold.get()) {
						iIDThreshold.set(iThreshold.get());
					}
				}
			});
		// The six properties given to BuildTask.on are the ones the clamp task is built on. The
		// executor runs the task synchronously rather than on another thread.
		thresholdsExe = new SynchronousTaskExecutor(t);
	}

	/** Run analysis, perhaps with ECAD */
	@Override
	public ListAnalysisResult<ModelAmpDyeResult, CQCall> analyse(final Dye dye, final List<List<Vec>> curves,
			ListAnalysis.AnalysisProgressListener listener,
			final AtomicBoolean mayCancel) {
		// useECAD is read on every call, so toggling it affects the next analysis, not one already
		// running.
		if(useECAD.get()) {
			return analyseWithECAD(dye, curves, listener, mayCancel);
		} else {
			return analyseWithoutECAD(dye, curves, listener, mayCancel);
		}
	}
	
	/** Run analysis without ECAD */
	public ListAnalysisResult<ModelAmpDyeResult, CQCall> analyseWithoutECAD(final Dye dye,
			final List<List<Vec>> curves,
			ListAnalysis.AnalysisProgressListener listener,
			final AtomicBoolean mayCancel) {

		// start at 0% progress
		listener.progress(0d);
		
		// Warnings from every well collect here and are returned in the result. A failure or
		// cancellation discards them.
		List<Problem> problems = new LinkedList<Problem>();
		
		// parameters
		final double latestInflection;
		final boolean useLatestInflection;
		final int firstEarlyCycle;
		final double leadFactor, inflectionToLeadOut, filterStrength;
		final int quadraticWindow;
		final double minScale;
		final double minAmplificationRatio, minLinearFitRatio, minEfficiency, minInflection;
		final double minLeadOut;
		final boolean useMedianBaseline;
		final double useMedianBaselineInflectionOffset;
		final boolean enforceMinLeadOut;
		final boolean useNonLinearEfficiencyThreshold;
		final double minEfficiencyPoint1, minEfficiencyPoint2;
		final double linearFitRatioForEffPoint1, linearFitRatioForEffPoint2;
		final double minLeadInToLeadOut;
		final boolean ben, qpi;
		final double qThreshold, pThreshold, iThreshold;
		final boolean indeterminateCallsEnabled;
		final double qIDThreshold, pIDThreshold, iIDThreshold;
		final double inflectionMarginForIntensity;
		final boolean useMinLeadInToInflection;
		final double minLeadInToInflection;
		final boolean sgFilterForAmplificationQuality;
		final double minModelEfficiency, maxModelEfficiency;
		
		// get parameters immediately, so can't change during analysis!
		latestInflection = this.latestInflection.get();
		useLatestInflection = this.useLatestInflection.get();
		firstEarlyCycle = this.earlyCycleCount.get();
		leadFactor = this.leadFactor.get();
		inflectionToLeadOut = this.inflectionToLeadOut.get();
		filterStrength = this.filterStrength.get();
		quadraticWindow = this.quadraticWindow.get();
		minScale = this.minScale.get();
		minAmplificationRatio = this.minAmplificationRatio.get();
		minLinearFitRatio = this.minLinearFitRatio.get();
		minEfficiency = this.minEfficiency.get();
		minInflection = this.minInflection.get();
		minLeadOut = this.minLeadOut().get();
		useMedianBaseline = this.useMedianBaseline().get();
		useMedianBaselineInflectionOffset = this.useMedianBaselineInflectionOffset().get();
		enforceMinLeadOut = this.enforceMinLeadOut().get();
		useNonLinearEfficiencyThreshold = this.useNonLinearEfficiencyThreshold().get();
		minEfficiencyPoint1 = this.minEfficiencyPoint1.get();
		minEfficiencyPoint2 = this.minEfficiencyPoint2.get();
		linearFitRatioForEffPoint1 = this.linearFitRatioForEffPoint1.get();
		linearFitRatioForEffPoint2 = this.linearFitRatioForEffPoint2.get();
		// Both flags come from the calling logic value. For ORIGINAL both are false. A single read
		// value equals only one enum constant, so ben and qpi are never both true from the same
		// read.
		ben = CallingLogic.BENS_ANSATZ.equals(callingLogic().get());
		qpi = CallingLogic.QPI.equals(callingLogic().get());
		qThreshold = this.qThreshold.get();
		pThreshold = this.pThreshold.get();
		iThreshold = this.iThreshold.get();
		// True only when the bean property and the global feature setting are both on.
		indeterminateCallsEnabled = indeterminateCallsAndFeatureEnabled();
		qIDThreshold = this.qIDThreshold.get();
		pIDThreshold = this.pIDThreshold.get();
		iIDThreshold = this.iIDThreshold.get();
		inflectionMarginForIntensity = this.inflectionMarginForIntensity.get();
		// The plain path always passes -1 here. The ECAD path instead passes the
		// minLeadInToLeadOut property (default 8).
		minLeadInToLeadOut = -1d; // always -1 in standard mode
		useMinLeadInToInflection = this.useMinLeadInToInflection.get();
		minLeadInToInflection = this.minLeadInToInflection.get();
		sgFilterForAmplificationQuality = this.sgFilterForAmplificationQuality.get();
		minModelEfficiency = this.minModelEfficiency.get();
		// Last value of the snapshot. The fitting object built next is shared by all wells. In
		// cycle mode it is given false and positive infinity in place of the latest-inflection
		// pair, whatever those properties hold.
		maxModelEfficiency = this.maxModelEfficiency.get();
		
		// create fit object
		final ModelAmpFitting fit = QAnalysis.analyseByTime() ?
				new ModelAmpFitting(firstEarlyCycle, leadFactor, inflectionToLeadOut, filterStrength, quadraticWindow, minScale, useLatestInflection, latestInflection, minLeadOut, useMedianBaseline, useMedianBaselineInflectionOffset, enforceMinLeadOut, improvedPartialDerivative.get(), minLeadInToLeadOut, useMinLeadInToInflection, minLeadInToInflection, sgFilterForAmplificationQuality, minModelEfficiency, maxModelEfficiency) :
				new ModelAmpFitting(firstEarlyCycle, leadFactor, inflectionToLeadOut, filterStrength, quadraticWindow, minScale, false, Double.POSITIVE_INFINITY, minLeadOut, useMedianBaseline, useMedianBaselineInflectionOffset, enforceMinLeadOut, improvedPartialDerivative.get(), minLeadInToLeadOut, useMinLeadInToInflection, minLeadInToInflection, sgFilterForAmplificationQuality, minModelEfficiency, maxModelEfficiency);
		
		// throttle
		final TaskThrottle throttle = new TaskThrottle();

		// do analysis
		int n = curves.size();
		// One entry per curve, so index i in calls matches well i, unless the method returns
		// early.
		List<CQCall> calls = new ArrayList<CQCall>(curves.size());
		for(int i=0; i<n; i++) {
			List<Vec> pData = curves.get(i);
			CQCall call;
			try {
				// An AnalysisException from any well aborts the whole analysis and returns a
				// failure result naming that sample (1-based).
				call = CQUsingModelAmp.call(
						pData, fit, minAmplificationRatio, minLinearFitRatio, minEfficiency, minInflection,
						useNonLinearEfficiencyThreshold,
						minEfficiencyPoint1, linearFitRatioForEffPoint1, 
						minEfficiencyPoint2, linearFitRatioForEffPoint2, 
						ben, minEfficiency, deltaEfficiency.get(), minLinearFitRatioLog.get(), deltaLFR.get(),
						qpi,
						qThreshold, pThreshold, iThreshold, inflectionMarginForIntensity, indeterminateCallsEnabled, qIDThreshold, pIDThreshold, iIDThreshold,
						true);
				
				// Clamping applies only when the call exists and carries a Cq value. Null calls
				// and calls without a Cq are added unchanged.
				if (call != null && call.cq() != null && call.cq().get() != null) {
					String wellString = "Well " + (i + 1);
					// Upper Cq limit is the curve's last x plus the offset. For example, last x =
					// 40 gives 45 by default, or 40 under QPI.
					int toi = DEFAULT_LIMIT_OFFSET;
					if (qpi) {
						toi = QPI_LIMIT_OFFSET;
					}
					final double finalOffset = toi;
					final double finalFinalOffset;
					// For a null or empty curve there is no last x, so the limit falls back to the
					// bare offset (5 or 0).
					if (pData != null && pData.size() > 0) {
						finalFinalOffset = pData.get(pData.size() - 1).x() + finalOffset;
					} else {
						finalFinalOffset = finalOffset;
					}

					// negative cqs
					if(call.cq().get() < 0) {
						// A negative Cq becomes 0 and adds a warning. The upper-limit check below
						// is then skipped for this well.
						call = call.changeCq(0d);
						problems.add(new ProblemDefault(
								"Negative Cq set to 0. Check settings.",
								"Quantification Analysis, " + wellString,
								Problem.ProblemSeverity.WARNING));
						
					// Cqs over final offset
					} else if(call.cq().get() > finalFinalOffset) {
						// The Cq is capped at the limit. For example, with last x 40 the message
						// reads "Cq after last cycle + 5 (45.0), set to 45.0"; under QPI the " +
						// 0" part is left out because toi is 0.
						call = call.changeCq(finalFinalOffset);
						problems.add(new ProblemDefault(
								"Cq after last cycle" + (toi > 0 ? " + " + toi : "") +  " (" + finalFinalOffset + ")" + ", set to " + finalFinalOffset,
								"Quantification Analysis, " + wellString,
								Problem.ProblemSeverity.WARNING));
					}
				}
				
			} catch (AnalysisException e) {
				// on analysis exception, fail immediately
				return ListAnalysisResult.failResult(e.getMessage(), "Automatic analysis, sample " + (i+1));
			}
			// Null calls are added too, keeping the one-per-curve alignment.
			calls.add(call);
			
			// do progress update
			final double prog = (i+1d) / n;
			// Progress after each well. For example, 3 of 4 wells gives 0.75. With no curves the
			// loop never runs and only 0 is reported.
			listener.progress(prog);
			
			// do throttle
			throttle.throttle();
			// Cancellation is checked only after a well finishes and the throttle returns. Calls
			// already made are discarded.
			if(mayCancel.get() == true) {
				return ListAnalysisResult.cancellationResult("Automatic Analysis");
			}
		}

		// Normalises every call's curve in one pass, using the snapshot early cycle count and the
		// curve correction mode current at this point.
		calls = CQUsingModelAmp.normaliseCallCurves(calls,
				firstEarlyCycle,
				RESTRICTED_NEGATIVE_BASELINE ? firstEarlyCycle + NEGATIVE_OFFSET_CYCLES : NEGATIVE_OFFSET_CYCLES,
				curveCorrectionMode,
				firstEarlyCycle,
				Integer.MAX_VALUE);

		// create result
		ListAnalysisResult<ModelAmpDyeResult, CQCall> res = 
				new ListAnalysisResult<ModelAmpDyeResult, CQCall>(
						new ModelAmpDyeResult(),
						calls,
						problems,
						true);
		// The ModelAmpDyeResult is built with no arguments. All per-well output travels in calls
		// and problems.
		return res;
	}
	
	/** Internal class for call with problems */
	private static final class CqCallAndProblems {
		
		/**
		 * The call produced by one fit range, possibly already clamped. It may be null.
		 */
		private final CQCall cqCall;
		
		/**
		 * Warnings raised for this candidate alone. Keeping them apart means only the chosen
		 * candidate's warnings reach the final result.
		 */
		private final List<Problem> problems;

		/**
		 * Stores both references as given.
		 */
		public CqCallAndProblems(CQCall cqCall, List<Problem> problems) {
			super();
			this.cqCall = cqCall;
			this.problems = problems;
		}

		/** See {@link #cqCall} */
		public CQCall cqCall() {
			return cqCall;
		}

		/** See {@link #problems} */
		public List<Problem> problems() {
			return problems;
		}
		
	}
	
	/** Run analysis with ECAD */
	public ListAnalysisResult<ModelAmpDyeResult, CQCall> analyseWithECAD(final Dye dye,
			final List<List<Vec>> curves,
			ListAnalysis.AnalysisProgressListener listener,
			final AtomicBoolean mayCancel) {

		// start at 0% progress
		listener.progress(0d);
		
		// Warnings from the chosen candidate of each well collect here.
		List<Problem> problems = new LinkedList<Problem>();
		
		// parameters
		final double latestInflection;
		final boolean useLatestInflection;
		final int firstEarlyCycle;
		final double leadFactor, inflectionToLeadOut, filterStrength;
		final int quadraticWindow;
		final double minScale;
		final double minAmplificationRatio, minLinearFitRatio, minEfficiency, minInflection;
		final double minLeadOut;
		final boolean useMedianBaseline;
		final double useMedianBaselineInflectionOffset;
		final boolean enforceMinLeadOut;
		final boolean useNonLinearEfficiencyThreshold;
		final double minEfficiencyPoint1, minEfficiencyPoint2;
		final double linearFitRatioForEffPoint1, linearFitRatioForEffPoint2;
		final boolean ben, qpi;
		final double qThreshold, pThreshold, iThreshold;
		final boolean indeterminateCallsEnabled;
		final double qIDThreshold, pIDThreshold, iIDThreshold;
		final double inflectionMarginForIntensity;
		final double minLeadInToLeadOut;
		final boolean useMinLeadInToInflection;
		final double minLeadInToInflection;
		final boolean sgFilterForAmplificationQuality;
		final double minModelEfficiency, maxModelEfficiency;
		
		// get parameters immediately, so can't change during analysis!
		latestInflection = this.latestInflection.get();
		useLatestInflection = this.useLatestInflection.get();
		firstEarlyCycle = this.earlyCycleCount.get();
		leadFactor = this.leadFactor.get();
		inflectionToLeadOut = this.inflectionToLeadOut.get();
		filterStrength = this.filterStrength.get();
		quadraticWindow = this.quadraticWindow.get();
		minScale = this.minScale.get();
		minAmplificationRatio = this.minAmplificationRatio.get();
		minLinearFitRatio = this.minLinearFitRatio.get();
		minEfficiency = this.minEfficiency.get();
		minInflection = this.minInflection.get();
		minLeadOut = this.minLeadOut().get();
		useMedianBaseline = this.useMedianBaseline().get();
		useMedianBaselineInflectionOffset = this.useMedianBaselineInflectionOffset().get();
		enforceMinLeadOut = this.enforceMinLeadOut().get();
		useNonLinearEfficiencyThreshold = this.useNonLinearEfficiencyThreshold().get();
		minEfficiencyPoint1 = this.minEfficiencyPoint1.get();
		minEfficiencyPoint2 = this.minEfficiencyPoint2.get();
		linearFitRatioForEffPoint1 = this.linearFitRatioForEffPoint1.get();
		linearFitRatioForEffPoint2 = this.linearFitRatioForEffPoint2.get();
		ben = CallingLogic.BENS_ANSATZ.equals(callingLogic().get());
		qpi = CallingLogic.QPI.equals(callingLogic().get());
		qThreshold = this.qThreshold.get();
		pThreshold = this.pThreshold.get();
		iThreshold = this.iThreshold.get();
		indeterminateCallsEnabled = indeterminateCallsAndFeatureEnabled();
		qIDThreshold = this.qIDThreshold.get();
		pIDThreshold = this.pIDThreshold.get();
		iIDThreshold = this.iIDThreshold.get();
		inflectionMarginForIntensity = this.inflectionMarginForIntensity.get();
		// Unlike the plain path, this path uses the property value, so the lead-in to lead-out
		// limit is active during ECAD fitting.
		minLeadInToLeadOut = this.minLeadInToLeadOut.get();
		useMinLeadInToInflection = this.useMinLeadInToInflection.get();
		minLeadInToInflection = this.minLeadInToInflection.get();
		sgFilterForAmplificationQuality = this.sgFilterForAmplificationQuality.get();
		minModelEfficiency = this.minModelEfficiency.get();
		maxModelEfficiency = this.maxModelEfficiency.get();
		
		// throttle for the analysis tasks
		final TaskThrottle throttle = new TaskThrottle();

		// The throttle created above is shared by every worker task and by this loop.
		int n = curves.size();
		List<CQCall> calls = new ArrayList<CQCall>(curves.size());
		for(int i=0; i<n; i++) {
			List<Vec> pData = curves.get(i);
			// Null or empty curves skip fitting and get a null call.
			if((pData != null) && (pData.size() > 0)) {
				/* Full ModelAmp:
				 * A. Generate fit range for each early cycle count
				 * B. Fit each fit range in parallel
				 * C. Select best call with ECAD
				 */
				int fcStart = firstEarlyCycle;
				// The sweep ends 10 points before the curve's length. For example, 40 points with
				// a first early cycle of 3 gives starts 3 to 30, which is 28 candidates. A curve
				// too short for any start leaves futures empty, and a null call is recorded below.
				int fcEnd = pData.size() - 10;

				// A. Generate fit range
				List<Future<CqCallAndProblems>> futures = new ArrayList<Future<CqCallAndProblems>>();
				// Candidate index j always corresponds to early cycle start fcStart + j. The walk
				// further down relies on this.
				for(int fc=fcStart; fc<=fcEnd; fc++) {
					final int fc_ = fc;
					final int well = i;
					// Each task builds its own fitting object using start fc_. It reads the
					// snapshot locals plus the live properties improvedPartialDerivative,
					// deltaEfficiency, minLinearFitRatioLog and deltaLFR.
					Future<CqCallAndProblems> future = PCR.getAnalysisExecutorService().submit(
							new Callable<CqCallAndProblems>() {
						
								@Override
								public CqCallAndProblems call() throws Exception {
									// list of problems to return
									List<Problem> problems = new LinkedList<Problem>();
									
									// create fit object
									ModelAmpFitting fit_ = QAnalysis.analyseByTime() ?
											new ModelAmpFitting(fc_, leadFactor, inflectionToLeadOut, filterStrength, quadraticWindow, minScale, useLatestInflection, latestInflection, minLeadOut, useMedianBaseline, useMedianBaselineInflectionOffset, enforceMinLeadOut, improvedPartialDerivative.get(), minLeadInToLeadOut, useMinLeadInToInflection, minLeadInToInflection, sgFilterForAmplificationQuality, minModelEfficiency, maxModelEfficiency) :
												new ModelAmpFitting(fc_, leadFactor, inflectionToLeadOut, filterStrength, quadraticWindow, minScale, false, Double.POSITIVE_INFINITY, minLeadOut, useMedianBaseline, useMedianBaselineInflectionOffset, enforceMinLeadOut, improvedPartialDerivative.get(), minLeadInToLeadOut, useMinLeadInToInflection, minLeadInToInflection, sgFilterForAmplificationQuality, minModelEfficiency, maxModelEfficiency);
											
									// B. Fit this fit range
									CQCall call = CQUsingModelAmp.call(
											pData, fit_, minAmplificationRatio, minLinearFitRatio, minEfficiency, minInflection,
											useNonLinearEfficiencyThreshold,
											minEfficiencyPoint1, linearFitRatioForEffPoint1, 
											minEfficiencyPoint2, linearFitRatioForEffPoint2, 
											ben, minEfficiency, deltaEfficiency.get(), minLinearFitRatioLog.get(), deltaLFR.get(),
											qpi,
											qThreshold, pThreshold, iThreshold, inflectionMarginForIntensity, indeterminateCallsEnabled, qIDThreshold, pIDThreshold, iIDThreshold,
											true);
									
									// Same clamping as the plain path, but warnings go to this
									// candidate's own list.
									if (call != null && call.cq() != null && call.cq().get() != null) {
										
										String wellString = "Well " + (well + 1);
										
										int toi = DEFAULT_LIMIT_OFFSET;
										if (qpi) {
											toi = QPI_LIMIT_OFFSET;
										}
										final double finalOffset = toi;
										final double finalFinalOffset;
										if (pData != null && pData.size() > 0) {
											finalFinalOffset = pData.get(pData.size() - 1).x() + finalOffset;
										} else {
											finalFinalOffset = finalOffset;
										}
										
										// negative cqs
										if(call.cq().get() < 0) {
											// A negative candidate Cq is set to 0, with a warning
											// held back until the candidate is chosen.
											call = call.changeCq(0d);
											problems.add(new ProblemDefault(
													"Negative Cq set to 0. Check settings.",
													"Quantification Analysis, " + wellString,
													Problem.ProblemSeverity.WARNING));
											
										// Cqs over final offset
										} else if(call.cq().get() > finalFinalOffset) {
											// A candidate Cq beyond last x plus the offset is
											// capped there.
											call = call.changeCq(finalFinalOffset);
											problems.add(new ProblemDefault(
													"Cq after last cycle" + (toi > 0 ? " + " + toi : "") + " (" + finalFinalOffset + ")" + ", set to " + finalFinalOffset,
													"Quantification Analysis, " + wellString,
													Problem.ProblemSeverity.WARNING));
										}									
									}
									
									// do throttle
									throttle.throttle();

									// return calls and problems
									return new CqCallAndProblems(call, problems);
								}
					});
					// Futures are added in start order, so list position equals candidate index j.
					futures.add(future);
				}
				
				// C. Select best calls with ECAD
				List<CQCall> callsToChooseFrom = new LinkedList<>();
				List<List<Problem>> problemsToChooseFrom = new LinkedList<>();
				// Results are collected in submission order; each get blocks until that candidate
				// finishes.
				for(Future<CqCallAndProblems> future : futures) {
					try {
						CqCallAndProblems callAndProblems = future.get();
						callsToChooseFrom.add(callAndProblems.cqCall());
						problemsToChooseFrom.add(callAndProblems.problems());
					} catch(ExecutionException ee) {
						// An exception inside a task, or an interrupt while waiting, fails the
						// whole analysis for this sample.
						return ListAnalysisResult.failResult(ee.getMessage(), "Automatic analysis (p), sample " + (i+1));
					} catch(InterruptedException ee) {
						return ListAnalysisResult.failResult(ee.getMessage(), "Automatic analysis (p), sample " + (i+1));
					}
				}
				// Used only to pick a position in the sorted error list: floor(5) is index 5, the
				// sixth smallest error.
				double errorThreshold = 5d;
				
				// calculate errors
				double[] errors = new double[callsToChooseFrom.size()];
				// Maps each fit-curve end x to the candidate indices whose error is within the
				// cutoff. It is filled only in the finite-cutoff branch.
				Map<Double, Set<Integer>> bestCallsAtEachEndpoint = new TreeMap<>();
				for(int j=0; j<callsToChooseFrom.size(); j++) {
					// Scores every candidate against the same raw curve. errors stays in candidate
					// order.
					errors[j] = ECAD.score(callsToChooseFrom.get(j), pData);
				}
				double[] errorsToSort = new double[callsToChooseFrom.size()];
				// The sorted copy is used only to find the cutoff; errors keeps its candidate
				// order for lookups by j.
				System.arraycopy(errors, 0, errorsToSort, 0, errors.length);
				Arrays.sort(errorsToSort);
				
				// Set error threshold:
				// choose smallest error, based to errorIndex
				int errorIndex = (int)Math.floor(errorThreshold);
				
				// Steps back from index 5 past positions beyond the list and past infinite values.
				// For example, sorted [0.2, 0.4, inf, inf] moves 5→3→2→1, giving a cutoff of 0.4.
				// If every value is infinite the index reaches -1.
				while((errorIndex >= 0) && ((errorIndex >= errorsToSort.length) || (Double.isInfinite(errorsToSort[errorIndex])))) {
					errorIndex--;
				}
				// The empty check comes first: with no candidates errorIndex is also -1, and the
				// next branch would index an empty list.
				if(callsToChooseFrom.isEmpty()) {
					// no candidates: add null call
					calls.add(null);
				} else if(errorIndex < 0) {
					// no finite error: choose last
					calls.add(callsToChooseFrom.get(callsToChooseFrom.size() - 1));
					// When no error is finite, the candidate with the latest start is taken, along
					// with its warnings.
					problems.addAll(problemsToChooseFrom.get(problemsToChooseFrom.size() - 1));
					
				} else {
					// Every candidate whose error is at or below this value counts as acceptable.
					double errorCutoff = errorsToSort[errorIndex];
					// Among acceptable candidates this finds the one with the longest fit curve.
					// The strict > means ties keep the earliest index.
					int empiricalBestCall = -1, empiricalMaxLength = 0;
					for(int j=0; j<callsToChooseFrom.size(); j++) {
						if(errors[j] <= errorCutoff) {
							// Acceptable candidates are grouped by the x of their fit curve's last
							// point.
							List<Vec> fitCurve = callsToChooseFrom.get(j).fitCurve().get();
							double endPoint = fitCurve.get(fitCurve.size() - 1).x();
							if(!bestCallsAtEachEndpoint.containsKey(endPoint)) {
								bestCallsAtEachEndpoint.put(endPoint, new TreeSet<Integer>());
							}
							bestCallsAtEachEndpoint.get(endPoint).add(j);
						}
						if((errors[j] <= errorCutoff) && (callsToChooseFrom.get(j).fitCurve().get().size() > empiricalMaxLength)) {
							empiricalBestCall = j;
							empiricalMaxLength = callsToChooseFrom.get(empiricalBestCall).fitCurve().get().size();
						}
					}
	
					// Remembered so the chosen start index can be recorded on the result.
					int initialBestJ = empiricalBestCall;
					// Advances through consecutive later candidates that are acceptable and share
					// this fit-curve end point. For example, if 4, 5 and 6 all end at x = 38,
					// index 4 becomes 6; a gap at 5 would stop it at 4.
					while(bestCallsAtEachEndpoint.get(callsToChooseFrom.get(empiricalBestCall).fitCurve().get().get(callsToChooseFrom.get(empiricalBestCall).fitCurve().get().size() - 1).x()).contains(empiricalBestCall + 1)) {
						empiricalBestCall++;
					}
	
					// Stop cause:
					// 0 = amplification noise
					// 1 = efficiency
					// 2 = LFR
					// -1 = reached the first fit range without stopping
					int stopCause = -1;
	
					// best properties
					double bestEfficiency = callsToChooseFrom.get(empiricalBestCall).parameters().get().get("Efficiency");
					double bestLFR = callsToChooseFrom.get(empiricalBestCall).parameters().get().get("Linear fit ratio");
					
					// Walks toward earlier starts one candidate at a time. Each step is accepted
					// unless noise, efficiency or linear fit ratio says stop.
					while(empiricalBestCall > 0) {
						CQCall proposedBestCall = callsToChooseFrom.get(empiricalBestCall);
						// The data point checked against the proposed fit sits at index (fcStart +
						// candidate index - 1) in pData. Candidate and point indices move together in this
						// walk.
						Vec errorPointToCheck = pData.get(fcStart + empiricalBestCall - 1);
						double nextEfficiency = callsToChooseFrom.get(empiricalBestCall - 1).parameters().get().get("Efficiency");
						double nextLFR = callsToChooseFrom.get(empiricalBestCall - 1).parameters().get().get("Linear fit ratio");
	
						// The maxima absorb the next candidate's values before testing, so the
						// next value can fail only when it drops below the ratio times a larger
						// earlier value. For example, a best of 1.9, next 1.6 and effRatio 0.87
						// gives a bar of 1.653, which fails.
						if(nextEfficiency > bestEfficiency) {
							bestEfficiency = nextEfficiency;
						}
						if(nextLFR > bestLFR) {
							bestLFR = nextLFR;
						}
	
						double noiseRatio_ = noiseRatio.get();
						// Noise means the data point's absolute distance from the proposed fit is
						// at least the fit's Amplification parameter times the noise ratio. For
						// example, Amplification 1000 with ratio 0.05 needs a residual of at least
						// 50.
						boolean noise = Math.abs(errorPointToCheck.y() - ECAD.evalFit(proposedBestCall.parameters().get(), errorPointToCheck.x())) >= (proposedBestCall.parameters().get().get("Amplification")) * noiseRatio_;
						// noise must persist over up to 5 earlier fit ranges
						for(int i_=1; noise && (empiricalBestCall > i_) && (i_ < 6); i_++) {
							CQCall testCall = callsToChooseFrom.get(empiricalBestCall - i_);
							Vec testPoint = pData.get(fcStart + empiricalBestCall - (i_ + 1));
							noise = noise && (Math.abs(testPoint.y() - ECAD.evalFit(testCall.parameters().get(), testPoint.x())) >= (testCall.parameters().get().get("Amplification")) * noiseRatio_);
						}
						// Later assignments overwrite earlier ones, so when several tests fail the
						// reported cause is linear fit ratio first, then efficiency, then noise.
						if((noise) || !(nextEfficiency >= effRatio.get() * bestEfficiency) || !(nextLFR >= lfrRatio.get() * bestLFR)) {
							if(noise) {
								stopCause = 0;
							}
							if(!(nextEfficiency >= effRatio.get() * bestEfficiency)) {
								stopCause = 1;
							}
							if(!(nextLFR >= lfrRatio.get() * bestLFR)) {
								stopCause = 2;
							}
							// On a stop the current candidate is kept; the earlier candidate that
							// failed is not taken.
							break;
						}
						// The step was accepted, so the earlier candidate becomes the proposal.
						empiricalBestCall--;
					}
					
					// The candidate index where the walk ended, recorded alongside the starting
					// index and stop cause.
					int finalBestJ = empiricalBestCall;
					CQCall bestCall = callsToChooseFrom.get(empiricalBestCall);
					// The sorted copy of the chosen call's parameters gets three extra entries,
					// all stored as doubles.
					Map<String, Double> annotParameters = new TreeMap<>();
					annotParameters.putAll(bestCall.parameters().get());
					annotParameters.put("ECAD_initialBestJ", (double)initialBestJ);
					annotParameters.put("ECAD_finalBestJ", (double)finalBestJ);
					annotParameters.put("ECAD_stopCause", (double)stopCause);
					// The annotated copy, not bestCall itself, goes into the result.
					CQCall annotBestCall = bestCall.changeParameters(annotParameters);
					
					// Only the chosen candidate's clamping warnings are kept; those of other
					// candidates are dropped.
					problems.addAll(problemsToChooseFrom.get(empiricalBestCall));
					calls.add(annotBestCall);
				}
			} else {
				// add null call
				calls.add(null);
			}
			
			// do progress update
			final double prog = (i+1d) / n;
			// Progress counts finished wells, as in the plain path.
			listener.progress(prog);
			
			// do throttle
			throttle.throttle();
			// By this point every task submitted for this well has already been collected.
			if(mayCancel.get() == true) {
				return ListAnalysisResult.cancellationResult("Automatic Analysis");
			}
		}
		// Same normalisation as the plain path, using the curve correction mode current at this
		// point.
		calls = CQUsingModelAmp.normaliseCallCurves(calls,
				firstEarlyCycle,
				RESTRICTED_NEGATIVE_BASELINE ? firstEarlyCycle + NEGATIVE_OFFSET_CYCLES : NEGATIVE_OFFSET_CYCLES,
				curveCorrectionMode,
				firstEarlyCycle,
				Integer.MAX_VALUE);
		// Applied only on the ECAD path, using the snapshot early cycle count.
		calls = CQUsingModelAmp.setNegativeEarlyCycleCount(calls, firstEarlyCycle);

		// create result
		ListAnalysisResult<ModelAmpDyeResult, CQCall> res = 
				new ListAnalysisResult<ModelAmpDyeResult, CQCall>(
						new ModelAmpDyeResult(),
						calls,
						problems,
						true);
		return res;
	}

	/**
	 * Returns the same property that the analysis paths snapshot as firstEarlyCycle.
	 */
	@Override
	public Prop<Integer> earlyCycleCount() {
		return earlyCycleCount;
	}

	/**
	 * @return the leadFactor
	 */
	public Prop<Double> leadFactor() {
		return leadFactor;
	}

	/**
	 * @return the inflectionToLeadOut
	 */
	public Prop<Double> inflectionToLeadOut() {
		return inflectionToLeadOut;
	}

	/**
	 * @return the filterStrength
	 */
	public Prop<Double> filterStrength() {
		return filterStrength;
	}

	/**
	 * @return the quadraticWindow
	 */
	public Prop<Integer> quadraticWindow() {
		return quadraticWindow;
	}

	/**
	 * @return the minScale
	 */
	public Prop<Double> minScale() {
		return minScale;
	}

	/**
	 * @return the minAmplificationRatio
	 */
	public Prop<Double> minAmplificationRatio() {
		return minAmplificationRatio;
	}

	/**
	 * @return the minLinearFitRatio
	 */
	public Prop<Double> minLinearFitRatio() {
		return minLinearFitRatio;
	}

	/**
	 * The hash code tells apart instances whose listed settings match.
	 */
	@Override
	public String toString() {
		return "ModelAmpDyeSettings, "
				+ "early cycle count " + earlyCycleCount.get()
				+ ", min. amplification ratio " + minAmplificationRatio.get()
				+ ", min. linear fit ratio " + minLinearFitRatio.get()
				+ ", hash " + hashCode();
	}

	/**
	 * @return the minEfficiency
	 */
	public Prop<Double> minEfficiency() {
		return minEfficiency;
	}

	/**
	 * @return the minInflection
	 */
	public Prop<Double> minInflection() {
		return minInflection;
	}

	/**
	 * @return the minLeadOut
	 */
	public Prop<Double> minLeadOut() {
		return minLeadOut;
	}

	/**
	 * @return the useMedianBaseline
	 */
	public Prop<Boolean> useMedianBaseline() {
		return useMedianBaseline;
	}

	/**
	 * @return the useMedianBaselineInflectionOffset
	 */
	public Prop<Double> useMedianBaselineInflectionOffset() {
		return useMedianBaselineInflectionOffset;
	}

	/**
	 * @return the enforceMinLeadOut
	 */
	public Prop<Boolean> enforceMinLeadOut() {
		return enforceMinLeadOut;
	}

	/**
	 * @return the useNonLinearEfficiencyThreshold
	 */
	public Prop<Boolean> useNonLinearEfficiencyThreshold() {
		return useNonLinearEfficiencyThreshold;
	}

	/**
	 * @return the minEfficiencyPoint1
	 */
	public Prop<Double> minEfficiencyPoint1() {
		return minEfficiencyPoint1;
	}

	/**
	 * @return the linearFitRatioForEffPoint1
	 */
	public Prop<Double> linearFitRatioForEffPoint1() {
		return linearFitRatioForEffPoint1;
	}

	/**
	 * @return the minEfficiencyPoint2
	 */
	public Prop<Double> minEfficiencyPoint2() {
		return minEfficiencyPoint2;
	}

	/**
	 * @return the linearFitRatioForEffPoint2
	 */
	public Prop<Double> linearFitRatioForEffPoint2() {
		return linearFitRatioForEffPoint2;
	}
	
	/**
	 * @return the pThreshold
	 */
	public Prop<Double> pThreshold() {
		return pThreshold;
	}

	/**
	 * @return the qThreshold
	 */
	public Prop<Double> qThreshold() {
		return qThreshold;
	}

	/**
	 * @return the iThreshold
	 */
	public Prop<Double> iThreshold() {
		return iThreshold;
	}
	
	/** return the pIDThreshold
	 * @return the pIDThreshold
	 */
	public Prop<Double> pIDThreshold() {
		return pIDThreshold;
	}
	
	/** return the qIDThreshold
	 * @return the qIDThreshold
	 */
	public Prop<Double> qIDThreshold() {
		return qIDThreshold;
	}
	
	/** return the indeterminate calls enabled property
	 * Not enough on its own - see {@link #indeterminateCallsAndFeatureEnabled()}
	 * @return the indeterminate calls enabled property
	 */
	public Prop<Boolean> indeterminateCallsEnabled() {
		return indeterminateCallsEnabled;
	}
	
	/** Return boolean whether we have indeterminate calls enabled - you should check this
	 * rather than the raw boolean property - the feature must also be enabled in the PCR settings
	 * @return boolean whether we have indeterminate calls enabled
	 */
	public Boolean indeterminateCallsAndFeatureEnabled() {
		// Both paths use this method, so turning on the bean property alone leaves indeterminate
		// calling off.
		return indeterminateCallsEnabled.get() && PCR.settings().enableAmplificationIndeterminateCalling();
	}
	
	/** return the iIDThreshold
	 * @return the iIDThreshold
	 */
	public Prop<Double> iIDThreshold() {
		return iIDThreshold;
	}

	/**
	 * @return the callingLogic
	 */
	public Prop<CallingLogic> callingLogic() {
		return callingLogic;
	}
	
	/** @return the deltaEfficiency */
	public Prop<Double> deltaEfficiency() {
		return deltaEfficiency;
	}
	
	/** @return the deltaLFR */
	public Prop<Double> deltaLFR() {
		return deltaLFR;
	}
	
	/** @return the minLinearFitRatioLog */
	public Prop<Double> minLinearFitRatioLog() {
		return minLinearFitRatioLog;
	}

	/** @return the useECAD */
	public Prop<Boolean> useECAD() {
		return useECAD;
	}
	
	/** @return the noiseRatio */
	public Prop<Double> noiseRatio() {
		return noiseRatio;
	}
	
	/** @return the effRatio */
	public Prop<Double> effRatio() {
		return effRatio;
	}
	
	/** @return the lfrRatio */
	public Prop<Double> lfrRatio() {
		return lfrRatio;
	}
	
	/** @return the minLeadInToLeadOut */
	public Prop<Double> minLeadInToLeadOut() {
		return minLeadInToLeadOut;
	}
	
	/** @return the minModelEfficiency */
	public Prop<Double> minModelEfficiency() {
		return minModelEfficiency;
	}
	
	/** @return the maxModelEfficiency */
	public Prop<Double> maxModelEfficiency() {
		return maxModelEfficiency;
	}
	
	/** @return the useMinLeadInToInflection */
	public Prop<Boolean> useMinLeadInToInflection() {
		return useMinLeadInToInflection;
	}
	
	/** @return the minLeadInToInflection */
	public Prop<Double> minLeadInToInflection() {
		return minLeadInToInflection;
	}
	
	/** @return the sgFilterForAmplificationQuality */
	public Prop<Boolean> sgFilterForAmplificationQuality() {
		return sgFilterForAmplificationQuality;
	}
	
	/** is this a peanut run object? 
	 * @param run - must be non-null
	 * @return true if run appears to be (or contain) peanut run object
	 */
	private static boolean isPeanutRun(Run run) {
		// Matches by simple class name only, so any class named PeanutRun counts, whatever its
		// package.
		if("PeanutRun".equals(run.getClass().getSimpleName())) {
			return true;
		}
		boolean ans = false;
		// A missing subRuns property, or one holding null, means there is nothing to search.
		if((run.subRuns() != null) && (run.subRuns().get() != null)) {
			for(Run r : run.subRuns().get()) {
				// Searches every sub-run recursively; a single match anywhere makes the result
				// true.
				ans |= isPeanutRun(r);
			}
		}
		return ans;
	}

	/**
	 * Changes anything only while the calling logic is ORIGINAL; afterwards it is BENS_ANSATZ, so
	 * a repeat call does nothing. Peanut runs switch the logic alone. Other runs also set
	 * minLinearFitRatioLog to log10 of minLinearFitRatio, for example 100 gives 2, and reset both
	 * deltas to 0.
	 */
	@Override
	public void doSettingsForRun(Run run) {
		if(isPeanutRun(run)) {
			if(CallingLogic.ORIGINAL.equals(callingLogic.get())) {
				callingLogic.set(CallingLogic.BENS_ANSATZ);
			}
		} else {
			// update modelamp threshold settings
			if(CallingLogic.ORIGINAL.equals(callingLogic.get())) {
				callingLogic.set(CallingLogic.BENS_ANSATZ);
				minLinearFitRatioLog.set(Math.log10(minLinearFitRatio.get()));
				deltaEfficiency.set(0d);
				deltaLFR.set(0d);
				
				// display the min. amplification ratio filter if it is set
				if(minAmplificationRatio().get() > 0) {
					// Only ever turns the display on; a ratio of 0 leaves the display flag as it
					// was.
					displayMinAmplificationRatio.set(true);
				}
			}
		}
	}
	
	/** Return whether to display min amplification ratio
	 * 
	 * @return whether to display min amplification ratio
	 */
	public Prop<Boolean> displayMinAmplificationRatio() {
		return displayMinAmplificationRatio;
	}

	@Override
	public void useCurveCorrectionMode(CurveCorrectionMode mode) {
		// A plain field, not a property, read when either analysis path reaches normalisation.
		curveCorrectionMode = mode;
	}

}
