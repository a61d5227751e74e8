/*
 * Computes fit-point Cq calls for every curve of one dye. analyse makes two passes over the
 * curves. The first pass takes each curve's baseline mean over an early-cycle window, its peak
 * rise above that mean, and the pooled RMS noise, then derives thresholds from noise times the SNR
 * factors or, when auto is off, from the editable threshold props. While firstRun is set and any
 * curve was measured, analyse only seeds the threshold props and returns a cancellation result, so
 * a second call is needed to get calls. Otherwise the second pass shifts each curve by its
 * baseline, sets positivity by comparing peak with the positive threshold, and delegates the Cq to
 * CQUsingFitpoint.
 */
package com.norratro.pcr.analysis.cq.fp.impl;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.pcr.analysis.AnalysisException;
import com.norratro.pcr.analysis.CurveCorrectionMode;
import com.norratro.pcr.analysis.IntensityThreshold;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.algo.fp.CQUsingFitpoint;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.CQDyeSettings;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.dye.Dye;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.comparison.ComparisonType;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.values.Values;
import org.tornetro.transformer.PathStep;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Set of values used to determine how FP Cq analysis works for a dye.
 */
public class FPDyeSettings extends BeanDefault implements CQDyeSettings<FPDyeResult>
{	
	public static final PropName<Double> QUANT_SNR = PropName.create(Double.class, "quantSNR");
	public static final PropName<Double> POSITIVE_SNR = PropName.create(Double.class, "positiveSNR");
	public static final PropName<Boolean> AUTO = PropName.create(Boolean.class, "auto");
	
	/**
	 * Zero-based index into each curve where the baseline window starts; the window is [start,
	 * start + earlyCycleCount), so the defaults 2 and 4 use indices 2 to 5.
	 */
	private final Prop<Integer> earlyCycleStart = 
		create("earlyCycleStart", 2, 
				Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 0));
	
	private final Prop<Integer> earlyCycleCount = 
		create("earlyCycleCount", 4, 
				Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1));
	
	/**
	 * Passed unchanged to CQUsingFitpoint.call as its point count; the validator keeps it at 2 or
	 * more.
	 */
	private final Prop<Integer> pointCount = 
		create("pointCount", 2, 
				Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 2));
	
	private final Prop<IntensityThreshold> quantThreshold 
		= editable(IntensityThreshold.class, "quantThreshold", new IntensityThreshold("Quant.", 0.05));
	
	private final Prop<IntensityThreshold> positiveThreshold 
		= editable(IntensityThreshold.class, "positiveThreshold", new IntensityThreshold("Positive", 0.5));
	
	/** Auto makes quant and positive threshold automatically chosen */
	private final Prop<Boolean> auto 
		= editable("auto", true);
	
	/**
	 * Multiplier on the RMS noise giving the automatic quant threshold; noise 0.01 gives 0.2, and
	 * positiveSNR's default 100 gives 1.0.
	 */
	private final Prop<Double> quantSNR = create("quantSNR", 20.0, 
			Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1.0));
	
	private final Prop<Double> positiveSNR = create("positiveSNR", 100.0, 
			Values.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 3.0));
	
	/**
	 * While true, cancellation is ignored in the first pass and a run with data only seeds the
	 * thresholds, then clears this flag.
	 */
	private final Prop<Boolean> firstRun = editable("firstRun", true);
	
	private final Prop<Boolean> useLastPositiveGoingIntercept = editable("useLastPositiveGoingIntercept", false);	
	
	private CListCalculated<IntensityThreshold> thresholdList;
	private ListProp<IntensityThreshold> thresholds;
	
	/**
	 * Share of the progress range given to the first pass; the second pass reports from here up to
	 * 1.0.
	 */
	private static final double FIRST_PASS_PROGRESS = 0.50; // Progress to assign to first pass
	
	/**
	 * Read in the second pass: NONE leaves curves unshifted, every other mode subtracts the
	 * baseline mean.
	 */
	private CurveCorrectionMode curveCorrectionMode = CurveCorrectionMode.FULL;
	
	/**
	 * Create
	 */
	public FPDyeSettings()
	{
		super();
		
		thresholdList = new CListCalculated<IntensityThreshold>(new ThresholdListCalculation());
		
		// Backed by a calculated list whose sources are the two threshold props, so it is
		// recalculated from them for plotting.
		thresholds = 
			createList(IntensityThreshold.class, "thresholds", thresholdList);
		
		// Hide these props from the bean view
		quantThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		positiveThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		quantSNR.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		positiveSNR.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		auto.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		firstRun.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		useLastPositiveGoingIntercept.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	}
	
	@Override
	public ListAnalysisResult<FPDyeResult, CQCall> analyse(
			 Dye dye,
			 List<List<Vec>> datas,
			 ListAnalysis.AnalysisProgressListener progress,
			 AtomicBoolean cancel)
	{
		progress.progress(0.0);
		
		int earlyStart = earlyCycleStart.get().intValue();
		
		// Rechecked here and failed cleanly, so a bad value never reaches the index loops below.
		if (earlyStart < 0)
			return ListAnalysisResult.failResult("Early cycle start negative.", "FP CQ analysis");
		
		int earlyCycle = earlyCycleCount.get().intValue();
		
		if (earlyCycle < 1)
			return ListAnalysisResult.failResult("Early cycle count non-positive.", "FP CQ analysis");
		
		// First index after the baseline window; the peak search starts here.
		int fromCycle = earlyStart + earlyCycle;

		int pCount = pointCount.get().intValue();
		
		// Scan for max cutoffs and mean noises
		List<Double> maxCutOffs = new ArrayList<Double>(datas.size());
		List<Double> meanCutOffs = new ArrayList<Double>(datas.size());
		
		final TaskThrottle throttle = new TaskThrottle();
		
		boolean isFirstRun = firstRun.get();
		int points = 0;
		
		// Accumulate total noise
		double totalNoiseSq = 0.0;
		
		int i = 0;
		int count = datas.size();
		for (List<Vec> cData: datas)
		{
			// Needs fromCycle < size - 1; with defaults fromCycle is 6, so a 7-point curve fails
			// the whole analysis and an 8-point curve passes.
			if (cData != null)
				if (fromCycle >= cData.size() - 1){
					//If even one sample is so small, just return failure
					return ListAnalysisResult.failResult("Early cycles not present in all data - "
							+ "requires more cycles", "FP CQ analysis");
				}
			
			if (cData != null)
			{
				double mean = 0;
				
				for (int cycle = earlyStart; cycle < fromCycle; ++cycle){
					mean += cData.get(cycle).y();
				}

				mean /= (double)earlyCycle;
				meanCutOffs.add(mean);
				
				// Squared deviations from each curve's own mean are pooled across all curves;
				// points counts the samples behind them.
				for (int cycle = earlyStart; cycle < fromCycle; ++cycle){
					double delta = cData.get(cycle).y() - mean;
					totalNoiseSq += delta*delta;
				}
				
				points += earlyCycle;

				// The search list is never empty because the size check above leaves at least two
				// points after fromCycle.
				double maxDiff = Double.NEGATIVE_INFINITY;
				for (Vec point: cData.subList(fromCycle, cData.size()))
				{
					double diff = point.y() - mean;
					if (diff > maxDiff)
						maxDiff = diff;
				}

				maxCutOffs.add(maxDiff);
			}
			else
			{
				// Zeros keep meanCutOffs and maxCutOffs index-aligned with datas, which the second
				// pass relies on.
				meanCutOffs.add(0.0);
				maxCutOffs.add(0.0);
			}
				

			// With 10 curves, progress after the fifth is 5/10 × 0.5 = 0.25.
			progress.progress((i + 1.0)/count * FIRST_PASS_PROGRESS);
			
			if (!isFirstRun && cancel.get())
				return ListAnalysisResult.cancellationResult("FP Analysis");
			
			throttle.throttle();

			++i;
		}
		
		// Stays 1.0 when every curve is null, making the thresholds equal to the SNR factors
		// themselves.
		double avNoise = 1.0; // Default if there were no early points
		
		if (points > 0)
		{
			// Calculate RMS noise
			avNoise = Math.sqrt(totalNoiseSq/(double)points);
		}
		
		double snrQuantVal = avNoise*quantSNR.get();
		double snrPositiveVal = avNoise*positiveSNR.get();
		
		double quantValue;
		double positiveValue;
		
		// Auto uses the SNR-derived values; otherwise the current values of the user's threshold
		// props are used.
		if (auto.get())
		{
			quantValue = snrQuantVal;
			positiveValue = snrPositiveVal;
		}
		else
		{
			quantValue = quantThreshold.get().value().get();
			positiveValue = positiveThreshold.get().value().get();
		}
		
		boolean useLastIntercept = useLastPositiveGoingIntercept.get();
		
		// If no curve had data, points is 0 and the full analysis runs with firstRun still true.
		if (isFirstRun && points > 0)
		{
			// We just calculate automatic thresholds and return
			quantThreshold.get().value().set(snrQuantVal);
			positiveThreshold.get().value().set(snrPositiveVal);
			
			firstRun.set(false);
			
			return ListAnalysisResult.<FPDyeResult, CQCall>cancellationResult("FP Analysis - first run");
		}
		
		i = 0;
		count = datas.size();		
		List<CQCall> calls = new ArrayList<CQCall>(datas.size());
		for (List<Vec> cData: datas)
		{
			// The curve is shifted in y by the negative of its baseline mean; positive is true
			// when the curve's peak rise from the first pass reaches positiveValue.
			if (cData != null)
			{
				// Unbias the data
				List<Vec> data = 
					CurveUtils.translate(cData, Vecs.xy(0.0, 
							// Obtain the mean from meancutoffs that we calculated earlier
							curveCorrectionMode == CurveCorrectionMode.NONE ? 0.0 : -meanCutOffs.get(i)));
				
				//We have our own notion of a positive call
				boolean positive = maxCutOffs.get(i) >= positiveValue;
				
				CQCall call;
				// Any AnalysisException aborts the whole analysis, naming the 1-based sample
				// index.
				try{
					call = 
						CQUsingFitpoint.call(data, quantValue, 
							pCount, positive,
							useLastIntercept);
				} catch (AnalysisException e){
					return ListAnalysisResult.failResult(e.getMessage(), 
							"Fit points analysis, sample " + (i+1));
				}
			
				calls.add(call);
			}
			else
			{
				// A null placeholder keeps calls aligned with the input list.
				calls.add(null);
			}

			// Maps second-pass progress linearly onto 0.5 to 1.0.
			progress.progress(FIRST_PASS_PROGRESS + ((i + 1.0)/count) * (1.0 - FIRST_PASS_PROGRESS));
			throttle.throttle();
			
			// Unlike the first pass, cancellation here is honoured whatever firstRun is.
			if (cancel.get())
				return ListAnalysisResult.cancellationResult("FP Analysis");
			
			++i;
		}
		
		// The dye result is built from the SNR-derived values whether or not auto is on.
		return new ListAnalysisResult<FPDyeResult, CQCall>(
			new FPDyeResult(snrQuantVal, snrPositiveVal), 
			calls,
			new LinkedList<Problem>(), true);
	}
    
    public Prop<Integer> earlyCycleStart()
	{
		return earlyCycleStart;
	}
	
	@Override
	public Prop<Integer> earlyCycleCount()
	{
		return earlyCycleCount;
	}

	public Prop<Double> positiveSNR()
	{
		return positiveSNR;
	}

	public Prop<Double> quantSNR()
	{
		return quantSNR;
	}

	public Prop<IntensityThreshold> quantThreshold()
	{
		return quantThreshold;
	}

	public Prop<IntensityThreshold> positiveThreshold(){
		return positiveThreshold;
	}
	
	public Prop<Integer> pointCount()
	{
		return pointCount;
	}

	/**
	 * Get a list of all the thresholds (for purpose of plotting)
	 */
	public Prop<CList<IntensityThreshold>> thresholds(){
		return thresholds;
	}

	public Prop<Boolean> auto()
	{
		return auto;
	}
	
	public Prop<Boolean> useLastPositiveGoingIntercept()
	{
		return useLastPositiveGoingIntercept;
	}
    
    /**
     * Feeds thresholdList: calculate returns the current quant and positive thresholds in that
     * order, and getSources names the two props it depends on.
     */
    private class ThresholdListCalculation implements Calculation<List<IntensityThreshold>>
	{
		private Set<Prop<?>> sourceProps;

		/**
		 * Create
		 */
		public ThresholdListCalculation()
		{
			// Identity-based, so the two props count as distinct sources even if they compare
			// equal.
			IdentityHashSet<Prop<?>> sourceHash = new IdentityHashSet<Prop<?>>();
			sourceHash.add(quantThreshold);
			sourceHash.add(positiveThreshold);
			
			sourceProps = Collections.unmodifiableSet(sourceHash);
		}

		@Override
		public List<IntensityThreshold> calculate()
		{
			List<IntensityThreshold> threshList = new LinkedList<IntensityThreshold>();
			threshList.add(quantThreshold.get());
			threshList.add(positiveThreshold.get());

			return threshList;
		}

		@Override
		public Set<Prop<?>> getSources()
		{
			return sourceProps;
		}

	}

	/**
	 * Path to thresholds
	 */
	public static final PathStep<FPDyeSettings, CList<IntensityThreshold>> toThresholds =
		new PathStep<FPDyeSettings, CList<IntensityThreshold>>()
	{	
		@Override
		public Prop<CList<IntensityThreshold>> transform(FPDyeSettings start)
		{
			return start.thresholds();
		}		
		
	};
	
	/**
	 * Path to quant. threshold
	 */
	public static final PathStep<FPDyeSettings, IntensityThreshold> toQuantThreshold =
		new PathStep<FPDyeSettings, IntensityThreshold>()
	{	
		@Override
		public Prop<IntensityThreshold> transform(FPDyeSettings start)
		{
			return start.quantThreshold();
		}		
		
	};
	
	/**
	 * Path to positive threshold
	 */
	public static final PathStep<FPDyeSettings, IntensityThreshold> toPositiveThreshold =
		new PathStep<FPDyeSettings, IntensityThreshold>()
	{	
		@Override
		public Prop<IntensityThreshold> transform(FPDyeSettings start)
		{
			return start.positiveThreshold();
		}		
		
	};
	
	/**
	 * Path to auto
	 */
	public static final PathStep<FPDyeSettings, Boolean> toAuto =
		new PathStep<FPDyeSettings, Boolean>()
	{	
		@Override
		public Prop<Boolean> transform(FPDyeSettings start)
		{
			return start.auto();
		}		
		
	};

	/**
	 * FP analysis keeps no per-run settings, so there is nothing to set up.
	 */
	@Override
	public void doSettingsForRun(Run run)
	{
		// Nothing to do
	}

	@Override
	public void useCurveCorrectionMode(CurveCorrectionMode curveCorrectionMode)
	{
		// Takes effect at the next analyse call, in its second pass.
		this.curveCorrectionMode = curveCorrectionMode;
	}
}
