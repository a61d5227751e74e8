/*
 * Holds the editable settings of an automatic melt-peak analysis and runs that analysis over a
 * list of curves. analyse reads every setting once under the Props lock. It then submits one
 * doCall job per curve to the shared analysis executor and collects the results in submission
 * order, putting null in the slot of any failed job. doCall fits a smoothing spline, with lambda
 * found by a Newton search unless a manual value is set. It finds local maxima of the derivative
 * and widens each one outward until the derivative has dropped by more than sigma standard errors.
 * It refines the peak position where the second derivative changes sign, then keeps the highest
 * peak that falls inside each horizontal threshold. Static path steps give outside code access to
 * several of the setting props.
 */
package com.norratro.pcr.analysis.melt.auto.std.impl;

import Jama.Matrix;

import com.norratro.maths.splines.DualNumber;
import com.norratro.maths.splines.NaturalCubicSplineMatrices;
import com.norratro.maths.splines.SplineDataMap;
import com.norratro.maths.splines.SplineResult;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.DetailedAnalysisProgressListener;
import com.norratro.pcr.analysis.DetailedProgress;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.algo.meltdiff.NewtonResult;
import com.norratro.pcr.analysis.algo.meltdiff.PeakSTDCall;
import com.norratro.pcr.analysis.melt.auto.std.DetailedMeltPeak;
import com.norratro.pcr.analysis.melt.auto.std.MeltAnalysisSettingsAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.MeltCallAutoStd;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.wells.PCRTarget;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.graph.threshold.impl.HThresholdDefault;
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.graph.threshold.impl.CoordinateThresholdDefault;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.task.impl.UniqueNamesTask;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.StopWatch;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Settings for the automatic melt peak analysis
 * 
 * <p>With an illustration icon.
 * 
 *
 */
public class HMeltAnalysisSettingsAutoStd extends BeanDefault implements MeltAnalysisSettingsAutoStd {
    
    /**
     * User-editable signed thresholds; the constructor builds a UniqueNamesTask on this list and
     * runs it through thresholdsExe.
     */
    private final Prop<CList<UserModifiedSignedHThresholdAutoStd>> thresholds = editableList(
        UserModifiedSignedHThresholdAutoStd.class, 
        "thresholds");
        
    /**
     * Horizontal thresholds; analyse copies each one into an HThresholdDefault, and a threshold's
     * index in this list is also its slot in every call's best-peak list.
     */
    private final Prop<CList<HThreshold>> hThresholds = editableList(HThreshold.class, "hThresholds");
    
    /**
     * When true, doCall multiplies the first derivative by -1 before searching for peaks, so
     * falling curves give maxima; the flag also sets the sign of the second-derivative shift and
     * is passed to each DetailedMeltPeak.
     */
    private final Prop<Boolean> negateDerivative = editable("negateDerivative", true);
    
    private final Prop<PCRTarget> target = editable(PCRTarget.class, "target", (PCRTarget) null);
    
    private final Prop<Boolean> useSetpoint = editable("useSetpoint", true);
    
    /**
     * Number of standard errors the derivative must fall below a peak's value before the walk
     * outward stops; range 1 to 100, default 6.
     */
    private final Prop<Double> sigma = ranged("sigma", 6.0, 1.0, 100.0);
    
    /**
     * Upper limit on Newton iterations, used only when lambda is optimised rather than set by
     * hand.
     */
    private final Prop<Integer> newtonMaxIt = ranged("newtonMaxIt", 20, 5, 1000);
    
    /**
     * Percent
     */
    private final Prop<Double> newtonConvergePercent = ranged("newtonConvergePercent", 1.0, 0.01, 100.0);
    
    /**
     * True selects the independent-noise spline and Newton search; false selects the
     * correlated-noise versions, which take gamma from autoCorrelationDecay.
     */
    private final Prop<Boolean> assumeIndependentErrors = editable("assumeIndependentErrors", true);
    
    /**
     * Correlation decay in x units; doCall divides it by the sample spacing to get a length in
     * samples, then inverts that to get gamma.
     */
    private final Prop<Double> autoCorrelationDecay = ranged("autoCorrelationDecay", 0.025, 0.001, 1.0);
    
    private final Prop<AnalysisExclusionList> exclusions = editable(
    	AnalysisExclusionList.class, "exclusions", new AnalysisExclusionList());
    
    /**
     * When true, the Newton search is skipped and lambda is 10 to the power of
     * manualLog10LambdaValue, so nIter stays 0 and vpMap stays empty.
     */
    private final Prop<Boolean> useManualLog10LambdaValue = editable("useManualLog10LambdaValue", false);
    
    /**
     * Base-10 log of the manual lambda; the default of 4.0 gives lambda = 10^4 = 10000.
     */
    private final Prop<Double> manualLog10LambdaValue = ranged("manualLog10LambdaValue", 4.0, 0.0, 10.0);
    
    /**
     * Minimum peak height threshold
     */
    private final Prop<CoordinateThreshold> verticalCutoff;
    
    /**
     * Returned through the interface but hidden from the bean view by the constructor.
     */
    private final Prop<Boolean> useThresholdsForClustering = editable("useThresholdsForClustering", true);
    
    /**
     * Illustration of this analysis method
     */
    Prop<ImmutableIcon> illustration = create(
            "illustration",
            ImmutableIcon.fromImage(
                    PCRIcons.getImage(
                            IconFactory.IconSize.MEDIUM,
                            "analysis",
                            "melt"
                    )
            )
    );
    
    //Keep threshold names unique
    private final SynchronousTaskExecutor thresholdsExe;
    
    /**
     * Works like thresholdsExe, but over the hThresholds list.
     */
    private final SynchronousTaskExecutor hThresholdsExe;

    /**
     * Path steps give outside code a route from a settings instance to one of its props.
     */
    public static final PathStep<HMeltAnalysisSettingsAutoStd, Boolean> toUseManualLog10LambdaValue = new PathStep<HMeltAnalysisSettingsAutoStd, Boolean>() {
        @Override
        public Prop<Boolean> transform(HMeltAnalysisSettingsAutoStd settings) {
            return settings.useManualLog10LambdaValue();
        }
    };

    /**
     * Resolves to the base-10 log of the manual lambda, not to lambda itself.
     */
    public static final PathStep<HMeltAnalysisSettingsAutoStd, Double> toManualLog10LambdaValue = new PathStep<HMeltAnalysisSettingsAutoStd, Double>() {
        @Override
        public Prop<Double> transform(HMeltAnalysisSettingsAutoStd settings) {
            return settings.manualLog10LambdaValue();
        }
    };

    public static final PathStep<HMeltAnalysisSettingsAutoStd, Integer> toNewtonMaxIt = new PathStep<HMeltAnalysisSettingsAutoStd, Integer>() {
        @Override
        public Prop<Integer> transform(HMeltAnalysisSettingsAutoStd settings) {
            return settings.newtonMaxIt();
        }
    };

    public static final PathStep<HMeltAnalysisSettingsAutoStd, Double> toNewtonConvergePercent = new PathStep<HMeltAnalysisSettingsAutoStd, Double>() {
        @Override
        public Prop<Double> transform(HMeltAnalysisSettingsAutoStd settings) {
            return settings.newtonConvergePercent();
        }
    };

    public static final PathStep<HMeltAnalysisSettingsAutoStd, Boolean> toAssumeIndependentErrors = new PathStep<HMeltAnalysisSettingsAutoStd, Boolean>() {
        @Override
        public Prop<Boolean> transform(HMeltAnalysisSettingsAutoStd settings) {
            return settings.assumeIndependentErrors();
        }
    };

    public static final PathStep<HMeltAnalysisSettingsAutoStd, Double> toAutoCorrelationDecay = new PathStep<HMeltAnalysisSettingsAutoStd, Double>() {
        @Override
        public Prop<Double> transform(HMeltAnalysisSettingsAutoStd settings) {
            return settings.autoCorrelationDecay();
        }
    };

	/**
	 * Hides the illustration, target, exclusions, clustering flag, setpoint flag and vertical
	 * cutoff from the bean view, and wires a synchronous executor to each threshold list.
	 */
	public HMeltAnalysisSettingsAutoStd() {
	    
	    illustration.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	    
	    target.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	    
	    exclusions.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	    
	    useThresholdsForClustering.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	    
	    // The task is built on the thresholds prop and held by an executor in a field for as long
	    // as the settings object exists.
	    Task thresholdsTask = UniqueNamesTask.get(thresholds);
	    
	    thresholdsExe = new SynchronousTaskExecutor(thresholdsTask);
	    
	    Task hThresholdsTask = UniqueNamesTask.get(hThresholds);
	    
	    hThresholdsExe = new SynchronousTaskExecutor(hThresholdsTask);
	    
	    useSetpoint.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	    
	    // Created here rather than at the field, with a default value of negative infinity;
	    // horizontalThreshold returns this prop.
	    verticalCutoff = editable(CoordinateThreshold.class, "verticalCutoff",
	            new CoordinateThresholdDefault(
	                    "Minimum height", 
	                    1, 
	                    false, 
	                    Double.NEGATIVE_INFINITY));
	    
	    verticalCutoff.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	    
	}
	
	/**
	 * Each call creates a new analysis bound to this settings object.
	 */
	@Override
	public MeltAnalysisAutoStd makeAnalysis(Experiment experiment) {
		//Initialize analysis
		return new MeltAnalysisAutoStd(experiment, this);
	}

	@Override
	public Prop<CList<UserModifiedSignedHThresholdAutoStd>> thresholds() {
		return thresholds;
	}

	@Override
	public Prop<CList<HThreshold>> hThresholds() {
		return hThresholds;
	}

	
	/**
	 * Standard-error multiple used to bound peak width in doCall.
	 */
	public Prop<Double> sigma() {
		return sigma;
		
	}

	public Prop<Integer> newtonMaxIt() {
		return newtonMaxIt;
	}

	public Prop<Double> newtonConvergePercent() {
		return newtonConvergePercent;
	}

	public Prop<Boolean> useManualLog10LambdaValue() {
		return useManualLog10LambdaValue;
	}

	public Prop<Double> manualLog10LambdaValue() {
		return manualLog10LambdaValue;
	}

	public Prop<Boolean> assumeIndependentErrors() {
		return assumeIndependentErrors;
	}

	public Prop<Double> autoCorrelationDecay() {
		return autoCorrelationDecay;
	}

	/**
	 * Hidden from display in the constructor, though still readable through this accessor.
	 */
	@Override
	public Prop<Boolean> useThresholdsForClustering() {
		return useThresholdsForClustering;
	}

	public Prop<Boolean> negateDerivative() {
		return negateDerivative;
	}

	@Override
	public Prop<AnalysisExclusionList> exclusions() {
		return exclusions;
	}

	/**
	 * Illustration of this analysis method
	 */
	@Override
	public Prop<ImmutableIcon> illustration() {
		// Carries the NO_DISPLAY marker set in the constructor.
		return illustration;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ListAnalysisResult<Object, MeltCallAutoStd> analyse(
			Dye dye, 
			List<List<Vec>> curves,
			final ListAnalysis.AnalysisProgressListener suppliedListener,
			final AtomicBoolean cancelled) {
		
		// Every job reports through one detailed listener; a plain listener is wrapped so that
		// detailed progress is reduced to its progressOnTask fraction.
		final DetailedAnalysisProgressListener listener;
		if(suppliedListener instanceof DetailedAnalysisProgressListener) {
		    listener = (DetailedAnalysisProgressListener)suppliedListener;
		} else {
		    listener = new DetailedAnalysisProgressListener() {

                @Override
                public void progress(double fraction) {
                    suppliedListener.progress(fraction);
                }

                @Override
                public void progress(DetailedProgress progress) {
                    suppliedListener.progress(progress.progressOnTask());
                }
		        
		    };
		}
		
		// Reports the start before any setting is read or any job is submitted.
		listener.progress(new DetailedProgress(0, 1, 0, "Initializing"));
		
		// Filled in the same order as curves, so result index i belongs to curve i.
		final List<MeltCallAutoStd> results = new ArrayList<MeltCallAutoStd>(curves.size());
		
        final boolean negate;
        final double sigma;
        final boolean assumeIndependent;
        final double correlationDecay;
        final int maxIt;
        final double convergePercent;
        final boolean useManualLambda;
        final double manualLambda;
        
        final List<HThreshold> hThresholdList = new ArrayList<HThreshold>();
		
        // All settings are copied into locals under the lock, so worker threads never read props.
        // The percent value becomes a fraction (1.0 becomes 0.01), and manualLambda becomes
        // 10^log, for example 10^4 = 10000.
        Props.acquire();
        try {
		    negate = negateDerivative().get();
		    sigma = sigma().get();
		    assumeIndependent = assumeIndependentErrors().get();
		    correlationDecay = autoCorrelationDecay().get();
		    maxIt = newtonMaxIt.get();
		    convergePercent = newtonConvergePercent.get() / 100;
		    useManualLambda = useManualLog10LambdaValue().get();
		    manualLambda = Math.pow(10, manualLog10LambdaValue().get());
		    
		    for (HThreshold ht : hThresholds.get())
		    {
		        // Each threshold is rebuilt from its current name, x1, x2 and y, so later edits to
		        // the props do not change a running analysis.
		        hThresholdList.add(new HThresholdDefault((String) ht.name().get(), ht.x1().get(), ht.x2().get(), ht.y().get()));
		    }
		    
		} finally
		{
		    Props.release();
		}
		
		// Receives at most one problem, added when any job fails.
		final LinkedList<Problem> problems = new LinkedList<Problem>();
		
		int curveCount = curves.size();
		int curveIndex = 0;
		// Starts timing before submission, so the printed time covers both fitting and waiting for
		// the jobs.
		StopWatch watch = new StopWatch();
		// One SplineDataMap instance is passed to every job, so concurrent curves share it.
		final SplineDataMap sdMap = new SplineDataMap();
		boolean allOk = true;
		
		//Create and submit calls to be executed
		final List<Future<MeltCallAutoStd>> jobs =
				new ArrayList<Future<MeltCallAutoStd>>(curves.size());

		// Submits the jobs in curve order; the loop does not wait for any job to finish.
		for(final List<Vec> curve : curves) {
			
			// Reports curve indices from zero here, while doCall's later peak message counts from
			// one.
			listener.progress(new DetailedProgress(curveIndex, curveCount, 0, "curve " + curveIndex));
			// Copied into a final local because the anonymous Callable cannot capture curveIndex,
			// which changes.
			final int curveIndex1 = curveIndex;
			
			Future<MeltCallAutoStd> jobFuture = PCR.getAnalysisExecutorService().submit(new Callable<MeltCallAutoStd>() {

				@Override
				public MeltCallAutoStd call() throws Exception {
					return doCall(curve, negate, sigma, listener, curveIndex1, curveCount,
						sdMap, maxIt, convergePercent, assumeIndependent, correlationDecay,
						useManualLambda, manualLambda, hThresholdList);
				}
				
			});
			
			jobs.add(jobFuture);
			
			curveIndex++;
			
			//Bail before assembly
			if(cancelled.get()) {
			    // Returns a cancellation result as soon as the flag is seen, without waiting for
			    // or collecting jobs already submitted.
			    return ListAnalysisResult.cancellationResult("Tm Calling");
			}
			
		}
		
		//Assemble results from jobs (in order)
		for(Future<MeltCallAutoStd> job : jobs) {
			try {
                // Blocks until this job finishes; collecting futures in list order keeps results
                // aligned with curves even if jobs finish out of order.
                results.add(job.get());
            } catch (ExecutionException e) {
                //Used null here to flag up problem
                //but add problem to problem list.
                results.add(null);
                // The null keeps the slot so later results stay at their curve's index.
                allOk = false;
            } catch (InterruptedException e) {
                results.add(null);
                allOk = false;
            }
		}
        if(!allOk) {
            // A single problem covers any number of failed jobs.
            problems.add(new ProblemDefault("Could not assemble melt calls", "Tm auto analysis", Problem.ProblemSeverity.ERROR));
        }
        
        // Prints the elapsed time in seconds to standard output.
        System.out.println("MeltDiff calling took " + watch.stop() + "s");
        
		// Returns null as the first value, with the per-curve calls and any problems.
		return new ListAnalysisResult<Object, MeltCallAutoStd>(null, results, problems, true);
	}
    
	/**
	 * Fits one curve and extracts its peaks; it uses only its arguments and the shared sdMap, so
	 * it can run on any executor thread.
	 */
	private static MeltCallAutoStd doCall(List<Vec> curve,
			final boolean negate,
			final double sigma,
			DetailedAnalysisProgressListener listener,
			int curveIndex, int curveCount,
			SplineDataMap sdMap,
			int maxIt,
			double convergePercent,
			boolean assumeIndependent,
		    double correlationDecay,
		    boolean useManualLambda,
		    double manualLambda,
		    List<HThreshold> hThresholdList) {

	    // A null curve or one with fewer than 10 points gives an empty call, with one null peak
	    // per threshold so that index matching still holds.
	    if(curve == null || curve.size() < 10) {
			List<DetailedMeltPeak> peakList = new ArrayList<DetailedMeltPeak>(hThresholdList.size());
			for (int i = 0; i < hThresholdList.size(); i++)
			{
			    peakList.add(null);
			}
			
			return new MeltCallAutoStd(
					new LinkedList<Vec>(),
					new LinkedList<Vec>(),
					new LinkedList<Vec>(),
					new LinkedList<DetailedMeltPeak>(),
					//Not sensible, set to 0
					0.0, 
					//Not sensible, set to 0
					0.0,
					//no noise
					0.0, 0, 0,
					new TreeMap<Double, DualNumber>(),
					peakList,
					hThresholdList);
			
		}
		
    	double sigma2 = 0.0;
    	
		//Estimate spacing (in concentration)
		double lDeltaX = curve.get(curve.size() - 1).x() - curve.get(0).x();
		// Assumes evenly spaced samples; for example, x from 60 to 95 over 36 points gives 35 / 35
		// = 1.0 per sample.
		double spacing = lDeltaX / (curve.size()-1);
		
		//Convert correlationDecay to length (in samples)
		double lDecay = correlationDecay / spacing;
		// With spacing 1.0 and the default decay 0.025, lDecay is 0.025 samples and gamma is 40.
		double gamma = 1.0/lDecay;
		
	    //Minimum noise variance estimated from the curve
	    sigma2 = PeakSTDCall.estimateMinSigma2(curve);
	    
        // Stays at the manual value only when useManualLambda is true; otherwise the Newton result
        // replaces it.
        double lambda = manualLambda;
        int nIter = 0;
        // The Newton search fills this map during optimisation; it is returned unchanged in the
        // call.
        final TreeMap<Double, DualNumber> vpMap = new TreeMap<Double, DualNumber>();
	    
	    if(!useManualLambda) {
	    	NewtonResult newtonResult;
	        
	        if (assumeIndependent)
	        {
	            // Finds lambda by Newton iteration, limited by maxIt and the convergence fraction,
	            // and records the values it visits in vpMap.
	            newtonResult = PeakSTDCall.optimizeVpNewton(curve, listener, curveIndex, curveCount, "Vp", sdMap, maxIt, convergePercent, vpMap);
	        } else {
	            //Switch to correlation of errors model
	            newtonResult = PeakSTDCall.optimizeVpNewtonWithCorrelatedNoise(curve,
	                    listener, curveIndex, curveCount, "Vp", sdMap, maxIt, convergePercent, vpMap, gamma);
	        }
	        lambda = newtonResult.lambda();
	        nIter = newtonResult.nIter();
	    }
		
	    //Compute spline with full set of data
        SplineResult splineResult;
        
        // The same noise model as the Newton search is used for the final fit over every sample.
        if (assumeIndependent)
        {
            splineResult = NaturalCubicSplineMatrices.smoothingSpline(curve, lambda, null,
                    true, true, sdMap, sigma2);
        } else {
            splineResult = NaturalCubicSplineMatrices.smoothingSplineWithCorrelatedNoise(curve, lambda, gamma,
                    true, true, sdMap, sigma2);
        }
        
		listener.progress(new DetailedProgress(curveIndex, curveCount, 0, "Curve " + (curveIndex+1) + " Peaks"));
		
		// The second derivative is never negated, which is why the sign of dShift below depends on
		// negate.
		final Matrix d2 = splineResult.getSecondDerivative();
		final Matrix d1;
		if(negate) {
            //Return a new matrix here
            d1 = splineResult.getDerivative().times(-1);
        } else {
            d1 = splineResult.getDerivative();
        }
		// Variance of the derivative at each sample; the peak walks below add two of these to get
		// a standard error.
		final Matrix d1Sigma2 = splineResult.getDerivativeSigma2();
		
		List<Vec> fittedCurve = new LinkedList<Vec>();
		//Derivative values, indexed as the curve
		List<Vec> derivative = new ArrayList<Vec>(curve.size());
		
		//Fill in interpolated values
		{
			// Index i follows the curve order, so row i of the spline matrices lines up with
			// sample i.
			int i = 0;
			for(Vec c : curve) {
				fittedCurve.add(Vecs.xy(c.x(), splineResult.getValue(i)));
				derivative.add(Vecs.xy(c.x(), d1.get(i, 0)));
				i++;
			}
		}
		
		//Derivative peak coordinates
        List<Integer> d1Peaks = new LinkedList<Integer>();
		//We expect contiguous space here, d1 indexed by points
		for(int i = 1; i < d1.getRowDimension()-1; i++) {
			//Local maximum of the derivative
			double d2Left = d1.get(i-1, 0);
			// The comparisons are strict, so flat tops with equal neighbours are not peaks, and
			// the first and last samples can never be peaks.
			double d2Centre = d1.get(i, 0);
			double d2Right = d1.get(i+1, 0);
			if(d2Centre > d2Left && d2Centre > d2Right) {
				d1Peaks.add(i);
			}
		}
    	// Sorts peaks by height, highest first, so taller peaks claim samples before lower ones
    	// can.
    	Collections.sort(d1Peaks, new Comparator<Integer>() {

            @Override
            public int compare(Integer arg0, Integer arg1) {
                if(d1.get(arg0, 0) > d1.get(arg1, 0)) {
                    return -1;
                } else if(d1.get(arg0, 0) < d1.get(arg1, 0)) {
                    return 1;
                }
                return 0;
            }
		    
		});
		
		// Filled in descending height order, which decides ties in the threshold selection later.
		List<DetailedMeltPeak> peaks = new LinkedList<DetailedMeltPeak>();

		//Now we've sorted peaks, fill in detailed stuff
		//Each sample can be in multiple peaks until marked as used
		//Once a peak has been marked, we can't merge with it
		//Split point assigned to top (first) peak
		int[] usedStatus = new int[curve.size()];
		// Each candidate peak is widened outward until the drop is significant or a sample already
		// claimed by an earlier peak is reached.
		for(Integer i : d1Peaks) {
			Vec peak = derivative.get(i);
			
			//We assume independence of errors
			double peakY = peak.y();
			// Variance at the peak sample, added to each neighbour's variance to get the standard
			// error of their difference.
			double iSigma2 = d1Sigma2.get(i, 0);
			
			//i.e. points (not ranges)
            int upperBound = curve.size(), lowerBound = -1;
			// Despite their names, upperBound takes the lower index where the downward walk stops
			// and lowerBound the higher index where the upward walk stops; the matching Vec fields
			// keep the last point each walk visited.
			Vec lowerBoundPeak = null, upperBoundPeak = null;
			//Work down to unused point
			for(int n = i; n >= 0 && usedStatus[n] == 0; n--) {
				Vec nPoint = derivative.get(n);
				lowerBoundPeak = nPoint;
				double standardError = Math.sqrt(iSigma2 + d1Sigma2.get(n, 0));
				// Stops on a significant drop. For example, with peakY 10, variances 0.25 and 0,
				// and sigma 6, the limit is 6 x 0.5 = 3, so a point at 6.5 (a drop of 3.5) ends
				// the walk.
				if(peakY - nPoint.y() > sigma * standardError) {
					//Outside of limit
					upperBound = n;
					break;
				}
			}
			//Work up to unused
			for(int n = i; n < curve.size() && usedStatus[n] == 0; n++) {
				Vec nPoint = derivative.get(n);
				upperBoundPeak = nPoint;
                double standardError = Math.sqrt(iSigma2 + d1Sigma2.get(n, 0));
                // Same test going up; if the walk runs off the end or reaches a claimed sample
                // first, lowerBound stays -1 and the peak is dropped without claiming any sample.
                if(peakY - nPoint.y() > sigma * standardError) {
                    //Outside of limit
                    lowerBound = n;
                    break;
                }
			}
			
			//If no bound was found then upperBound
			//remains at size() or lowerBound at -1.
			if (lowerBound < 0 || upperBound >= curve.size()) continue;
			
			// Only create a peak if it falls inside the region of data
			int halfWidth = lowerBound - upperBound;
			// halfWidth is the full span between the two stop points; for example, with i = 20 and
			// stops at 15 and 24 it is 9, so samples 11 to 29 must exist for the peak to be kept.
			if (i - halfWidth >= 0 && i + halfWidth < curve.size()) {
			
				//Compute a (hopefully) more accurate peak based on spline
				double bestFraction = 0;
				double dCentre = 0;
				boolean useNeighbour = false;
				boolean useLeft = false;
				// Refinement needs a non-zero second derivative at the peak and a neighbour on
				// each side.
				if (i != 0 && i != curve.size() - 1 && d2.get(i, 0) != 0) {
					double dLeft, dRight;
					// Obtain values of second deriv at neighbouring samples
					dLeft = d2.get(i - 1, 0);
					dCentre = d2.get(i, 0);
					dRight = d2.get(i + 1,0);
					// XOR is true when the neighbour's sign differs from the centre's, with zero
					// counted as non-positive; the left side is checked first.
					boolean LeftOK = ((dCentre > 0) ^ (dLeft > 0));
					boolean RightOK = ((dCentre > 0) ^ (dRight > 0));
					if (LeftOK) {
						useNeighbour = true;
						useLeft = true;
						// Linear zero crossing as a fraction of the step to the neighbour; for
						// example, dCentre -2 and dLeft 1 give -2 / -3 = 0.667.
						bestFraction = dCentre / (dCentre - dLeft);
					}
					else if (RightOK) {
						useNeighbour = true;
						bestFraction = dCentre / (dCentre - dRight);
					}
				}
				
				if (useNeighbour) {
					Vec yFraction;
					double dShift;
					// Interpolate peak to zero second derivative
					if (useLeft) {
						// The refined x lies at bestFraction of the way from sample i toward its
						// neighbour.
						yFraction = Vecs.interpolate(derivative.get(i), derivative.get(i - 1), bestFraction);
						// The shift sign depends on the side and on negate, because d2 comes from
						// the spline that was not negated.
						dShift = negate ? dCentre : -dCentre;
					}
					else {
						yFraction = Vecs.interpolate(derivative.get(i), derivative.get(i + 1), bestFraction);
						dShift = negate ? -dCentre : dCentre;
					}
					// Interpolate second deriv sign change in half sample steps
					DetailedMeltPeak localPeak = new DetailedMeltPeak(yFraction.x(),
						(peak.y() + dShift * bestFraction / 2.0) / spacing,
						negate);
		            // The baseline runs between the last points each walk visited.
		            localPeak.setBaseLine(lowerBoundPeak, upperBoundPeak);
					peaks.add(localPeak);
				}
				else {
					// Fall back to sampled values
					DetailedMeltPeak localPeak = new DetailedMeltPeak(peak.x(),
						peak.y() / spacing, negate);
					// Divides by spacing to give the same derivative scale as the refined branch.
					localPeak.setBaseLine(lowerBoundPeak, upperBoundPeak);
					peaks.add(localPeak);
				}
			}

			//Mark points as used by this peak (as applicable)
			for(int n = upperBound; n <= lowerBound; n++) {
				// Marks every sample from the lower stop to the upper stop, both included, even
				// when the peak was rejected as out of range. Later walks halt when they reach
				// these samples.
				usedStatus[n]++;
			}
			
		}
		
		//Scale derivative by spacing, then add in actual peaks
		ListIterator<Vec> li = derivative.listIterator();
		// Divides each derivative sample by spacing so it matches the scale of the peak heights.
		while (li.hasNext()) {
			Vec u = li.next();
			li.set(Vecs.xy(u.x(), u.y() / spacing));
		}
		
		for (DetailedMeltPeak p : peaks) {
			// Peak points are added to the derivative list and the list is then sorted by x, so
			// the returned derivative mixes samples with refined peaks.
			derivative.add(p.getPeak());
		}
		//Sort curve points by concentration
		Collections.sort(derivative, new Comparator<Vec>() {
			@Override
			public int compare(Vec arg0, Vec arg1) {
				// Equal x values compare as 0, and Collections.sort keeps their existing order.
				if(arg0.x() < arg1.x()) {
					return -1;
				} else if(arg0.x() > arg1.x()) {
					return 1;
				}
				return 0;
			}
		});
		
        //Now select the peaks that intersect with the thresholds
        List<DetailedMeltPeak> bestThresholdPeak = new ArrayList<DetailedMeltPeak>(hThresholdList.size());
        // With no thresholds, the best-peak list stays empty.
        if (!hThresholdList.isEmpty())
        {
            for (int i = 0; i < hThresholdList.size(); i++)
            {
                //Fill with nulls for now
                bestThresholdPeak.add(null);
            }
            //Consider each peak
            for (DetailedMeltPeak dmp : peaks)
            {
                double x = dmp.getPeak().x();
                double y = dmp.getPeak().y();
                
                //Consider relevant thresholds
                for (int i = 0; i < hThresholdList.size(); i++)
                {
                    HThreshold ht = hThresholdList.get(i);
                    
                    // A peak qualifies if its x lies between minX and maxX inclusive and its
                    // height is at least the threshold's y; for example, a peak at (82, 5) fits a
                    // threshold spanning 80 to 85 with y 4.
                    if (!(x >= ht.minX().get() && x <= ht.maxX().get() && y >= ht.y().get()))
                    {
                        continue;
                    }
                    
                    //Have a peak to possibly store
                    DetailedMeltPeak currentSelected = bestThresholdPeak.get(i);
                    // Keeps the highest qualifying peak; on equal heights the peak met first in
                    // the height-sorted list stays.
                    if (currentSelected == null || y > currentSelected.getPeak().y())
                    {
                        bestThresholdPeak.set(i, dmp);
                    }
                }
            }
        }
		
		// The fit error is given per sample as SSE divided by the number of points.
		return new MeltCallAutoStd(
			curve, 
			fittedCurve,
			derivative,
			peaks, 
			splineResult.lambda(),
			splineResult.getSSE() / curve.size(),
			sigma2,
			nIter,
			splineResult.getVp(),
			vpMap,
			bestThresholdPeak,
			hThresholdList);
			
	}

	@Override
	public Prop<PCRTarget> target()
	{
		// Hidden from display in the constructor.
		return target;
	}
	
    @Override
    public Prop<Boolean> useSetpoint()
    {
        return useSetpoint;
    }
    
    /**
     * Returns the prop held in verticalCutoff, created in the constructor with a default of
     * negative infinity.
     */
    @Override
    public Prop<CoordinateThreshold> horizontalThreshold() {
        return verticalCutoff;
    }

}
