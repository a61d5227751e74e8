/*
 * Holds the HRM analysis settings as bean properties and runs the analysis itself in analyse. The
 * constructor marks several properties with display metadata, builds three read-only lists
 * calculated from the interval and threshold properties, and sets up unique naming of genotypes.
 * analyse reads every setting once under Props.acquire. It then calls HRMAlgo on each curve
 * without a reference to get normalised curves and temperature shift values. From these it builds
 * a weighted mean reference shift and reference curve, and calls HRMAlgo again on each curve
 * against them. Problems reported during either pass are collected with a label naming the sample
 * or well being processed.
 */
package com.norratro.pcr.analysis.hrm.impl;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.function.Spline;
import com.norratro.maths.util.MathsUtils;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisSelectionList;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.hrm.HRMCall;
import com.norratro.pcr.analysis.hrm.HRMGenotype;
import com.norratro.pcr.analysis.hrmauto.impl.ManualGenotypeOrigin;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Well;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.graph.threshold.IntervalThreshold;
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
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.info.Illustrated;

/**
 * {@link AnalysisSettings} for a HRM curve analysis
 */
public class HRMAnalysisSettings extends BeanDefault implements AnalysisSettings, Illustrated {

    /** Target to analyse **/
    private final Prop<PCRTarget> target = editable(PCRTarget.class, "target", (Bean) null);

    /** Reference well **/
    private final Prop<Well> referenceWell = editable(Well.class, "referenceWell", (Bean) null);

    /**
     * If true then setpoint should be used.
     */
    private final Prop<Boolean> useSetpoint = editable("useSetpoint", false);

    /**
     * Width (in standard deviations) of filter to smooth raw intensity data
     */
    private final Prop<Double> filterSD = ranged("filterSD", 0.1, 0.001, 100.0);

    /**
     * Initial melt normalisation interval
     */
    private final Prop<IntervalThreshold> initialInterval = editable(IntervalThreshold.class,
            "initialInterval", new MeltNormalisationInterval("Initial", 0.0, 5.0));

    /**
     * Final melt normalisation interval
     */
    private final Prop<IntervalThreshold> finalInterval = editable(IntervalThreshold.class,
            "finalInterval", new MeltNormalisationInterval("Final", 110.0, 115.0));

    /**
     * Smoothed and normalised intensity threshold for determination of T<sub>m</sub>
     */
    private final Prop<CoordinateThreshold> intensityThreshold = editable(
            CoordinateThreshold.class,
            "intensityThreshold",
            new CoordinateThresholdDefault("Intensity Threshold",
                    1, true, 0.1));

    /**
     * If true then temperature shift should be calculated and used
     */
    private final Prop<Boolean> useTemperatureShift = editable("useTemperatureShift", false);

    /**
    * If true then bi-linear normalisation should be used in place of linear. If false then linear
    * is used.
    */
    private final Prop<Boolean> useBilinearNormalisation = editable("useBilinearNormalisation", false);

    /**
     * Temperature intervals to search for best melt normalisation.
     */
    private final Prop<CList<IntervalThreshold>> temperatureIntervals;

    /**
     * Thresholds to show in charts
     */
    private final Prop<CList<Bean>> intensityThresholds;

    /**
     * Thresholds to show in curve charts for genotype calling
     */
    private final Prop<CList<Bean>> intensityCallThresholds;

    /**
     * Starts as an empty AnalysisExclusionList and is hidden from display by the constructor;
     * analyse does not read it.
     */
    private final Prop<AnalysisExclusionList> exclusions = editable(AnalysisExclusionList.class, "exclusions",
            new AnalysisExclusionList());

    /**
     * Starts as an empty AnalysisSelectionList and is hidden from display; analyse takes its
     * reference curves as a parameter and does not read this property.
     */
    private final Prop<AnalysisSelectionList> referenceWells = editable(AnalysisSelectionList.class,
            "referenceWells", new AnalysisSelectionList());

    /**
     * Genotype entries whose color can be edited.
     */
    private final Prop<CList<HRMGenotype>> genotypes = editableList(HRMGenotype.class,
            "genotypes");

    /**
     * Manual genotypes by well.
     */
    private final Prop<CList<HRMGenotype>> manualGenotypesByWell = editableList(HRMGenotype.class,
            "manualGenotypesByWell");

    /**
     * The origins of the manual genotypes per well
     */
    private final Prop<CList<ManualGenotypeOrigin>> manualGenotypeOriginsByWell = editableList(
            ManualGenotypeOrigin.class, "manualGenotypeOriginsByWell");

    /**
     * Smoothed negative-d(Intensity)/dT threshold for determination of intensity call rather than Tm
     */
    private final Prop<CoordinateThreshold> intensityCallThreshold = editable(
            CoordinateThreshold.class,
            "intensityCallThreshold",
            new CoordinateThresholdDefault("Intensity Call Threshold",
                    1, true, -0.1));

    /**
     * Keeps track of names of genotypes
     */
    private SynchronousTaskExecutor genotypesUniqueNamingExe;

    /**
     * Icon to represent the settings
     */
    Prop<ImmutableIcon> illustration = create("illustration",
            ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "hrm")));

    /**
     * @return the editable {@link #genotypes}.
     */
    public Prop<CList<HRMGenotype>> genotypes() {
        return genotypes;
    }

    /**
     * @return the editable {@link #manualGenotypesByWell}.
     */
    public Prop<CList<HRMGenotype>> manualGenotypesByWell() {
        return manualGenotypesByWell;
    }

    /**
     * @return the editable {@link #manualGenotypeOriginsByWell}.
     */
    public Prop<CList<ManualGenotypeOrigin>> manualGenotypeOriginsByWell() {
        return manualGenotypeOriginsByWell;
    }

    /**
     * Field initialisers run before this body, so every property used below already exists; the
     * calculated lists are final fields assigned here because they depend on those properties.
     */
    public HRMAnalysisSettings() {
        // Ten properties get the NO_DISPLAY metadata key; filterSD, useTemperatureShift,
        // useBilinearNormalisation and the genotype lists are not tagged.
        illustration.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        target.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        referenceWell.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        initialInterval.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        finalInterval.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        intensityThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        intensityCallThreshold.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        exclusions.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        referenceWells.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
        useSetpoint.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");

        // The calculation is declared on the two interval properties and returns a new two-element
        // list each time, initial interval first and final interval second.
        Calculation l = Props.calculationOn(initialInterval,
                finalInterval).returning(new Source<List<IntervalThreshold>>() {
            @Override
            public List<IntervalThreshold> get() throws NoInstanceAvailableException {
                List<IntervalThreshold> temps = new ArrayList<IntervalThreshold>(2);
                temps.add(HRMAnalysisSettings.this.initialInterval.get());
                temps.add(HRMAnalysisSettings.this.finalInterval.get());
                return temps;
            }
        });
        // Wrapped in CListCalculated, so the list contents come from the calculation above; the
        // getter documents it as read only.
        temperatureIntervals = createList(IntervalThreshold.class, "temperatureIntervals",
                new CListCalculated(l));

        // Yields a one-element list holding the current intensityThreshold bean, so the threshold
        // can be exposed as a list of beans for charts.
        Calculation intensityCrossings = Props.calculationOn(intensityThreshold)
                .returning(new Source<List<Bean>>() {
                    @Override
                    public List<Bean> get() throws NoInstanceAvailableException {
                        List<Bean> result = new ArrayList<Bean>(1);
                        result.add(HRMAnalysisSettings.this.intensityThreshold.get());
                        return result;
                    }
                });

        intensityThresholds = createList(Bean.class, "intensityThresholds",
                new CListCalculated(intensityCrossings));

        // Same pattern as above for intensityCallThreshold, giving the one-element list used in
        // the genotype call curve charts.
        Calculation negDerivCrossings = Props.calculationOn(intensityCallThreshold)
                .returning(new Source<List<Bean>>() {
                    @Override
                    public List<Bean> get() throws NoInstanceAvailableException {
                        List<Bean> result = new ArrayList<Bean>(1);
                        result.add(HRMAnalysisSettings.this.intensityCallThreshold.get());
                        return result;
                    }
                });

        intensityCallThresholds = createList(Bean.class, "intensityCallThresholds",
                new CListCalculated(negDerivCrossings));

        // Keeps genotype names unique
        Task genotypesUniqueNaming = UniqueNamesTask.get(genotypes);
        // Holding the executor in a field keeps it reachable for as long as these settings are,
        // together with the naming task it runs on genotypes.
        genotypesUniqueNamingExe = new SynchronousTaskExecutor(genotypesUniqueNaming);
    }

    /* (non-Javadoc)
     * @see com.norratro.pcr.analysis.AnalysisSettings#makeAnalysis(com.norratro.pcr.experiment.Experiment)
     */
    @Override
    public HRMAnalysis makeAnalysis(Experiment e) {
        // The new analysis gets this settings object itself, so it sees later edits to these
        // properties rather than a copy.
        return new HRMAnalysis(e, this);
    }

    /**
     * @return the editable {@link #exclusions}.
     */
    public Prop<AnalysisExclusionList> exclusions() {
        return exclusions;
    }

    /**
     * @return the editable {@link #referenceWells}.
     */
    public Prop<AnalysisSelectionList> referenceWells() {
        return referenceWells;
    }

    /**
     * @return the read only {@link #temperatureIntervals}.
     */
    public Prop<CList<IntervalThreshold>> temperatureIntervals() {
        return temperatureIntervals;
    }

    /**
     * Returns the calculated one-element list built from intensityThreshold in the constructor.
     */
    public Prop<CList<Bean>> intensityThresholds() {
        return intensityThresholds;
    }

    /**
     * Returns the calculated one-element list built from intensityCallThreshold in the
     * constructor.
     */
    public Prop<CList<Bean>> intensityCallThresholds() {
        return intensityCallThresholds;
    }

    /**
     * @return the editable {@link #intensityThreshold}.
     */
    public Prop<CoordinateThreshold> intensityThreshold() {
        return intensityThreshold;
    }

    /**
     * @return the editable {@link #intensityCallThreshold}.
     */
    public Prop<CoordinateThreshold> intensityCallThreshold() {
        return intensityCallThreshold;
    }

    /**
     * @return the editable {@link #useTemperatureShift}.
     */
    public Prop<Boolean> useTemperatureShift() {
        return useTemperatureShift;
    }

    /**
    * @return the editable {@link #filterSD}.
    */
    public Prop<Double> filterSD() {
        return filterSD;
    }

    /**
    * @return the implemented {@link #illustration}
    */
    @Override
    public Prop<ImmutableIcon> illustration() {
        return illustration;
    }

    /**
     * progress and cancelled are dereferenced unconditionally, so neither may be null. Returns a
     * fail result at the first HRMAlgoException in either pass and a cancellation result if
     * cancelled is seen after a well. Otherwise it returns one HRMCall per curve in curve order,
     * with every collected problem.
     */
    public ListAnalysisResult<Object, HRMCall> analyse(List<List<Vec>> referenceCurves, List<List<Vec>> curves,
            ListAnalysis.AnalysisProgressListener progress, AtomicBoolean cancelled) {
        progress.progress(0.0);
        List<HRMCall> results = new ArrayList<HRMCall>(curves.size());
        // Every setting is read between acquire and release, and release sits in finally so it
        // runs even if a get throws; after this block the run uses only these local copies, so
        // later edits do not affect it.
        Props.acquire();
        double sd;
        IntervalThreshold init;
        IntervalThreshold fin;
        double threshold;
        boolean shift;
        boolean bilinear;
        double intensityCallThreshold;
        boolean intensityCallPositive;
        try {
            sd = filterSD().get();
            init = initialInterval.get();
            fin = finalInterval.get();
            // Only the numeric value of the threshold is passed on, unboxed from the
            // CoordinateThreshold value property.
            threshold = intensityThreshold().get().value().get();
            shift = useTemperatureShift.get();
            bilinear = useBilinearNormalisation.get();
            intensityCallThreshold = HRMAnalysisSettings.this.intensityCallThreshold.get().value().get();
            // The call threshold's minimum flag is passed to HRMAlgo as the intensity call
            // positive flag.
            intensityCallPositive = HRMAnalysisSettings.this.intensityCallThreshold.get().minimum().get();
        } finally {
            Props.release();
        }

        // where holds the label of the current sample or well; it is an AtomicReference so the
        // anonymous sink below can read a value that is reassigned as the loops advance.
        List<Problem> problems = new ArrayList<Problem>();
        final AtomicReference<String> where = new AtomicReference<String>();
        Target<Problem> problemSink = new Target<Problem>() {
            @Override
            public void put(Problem value) {
                // The label is read at put time, so each problem is tagged with whatever where was
                // last set to.
                problems.add(new ProblemDefault(value.description().get(), where.get(), value.severity().get()));
            }
        };

        // Call the reference curves
        List<List<Vec>> refCurvesNormalised = new ArrayList<List<Vec>>(curves.size());
        List<Double> refTsVal = new ArrayList<Double>(curves.size());
        List<Double> refWeights = new ArrayList<Double>(curves.size());
        List<Boolean> isRef = new ArrayList<Boolean>(curves.size());
        int nRefs = 0;
        int nWells = 0;
        // Reference curves are matched by identity (==), not equals, so referenceCurves must hold
        // the same list instances as curves. With referenceCurves null every curve is a
        // non-reference, so all curves share the weight equally.
        for (List<Vec> c : curves) {
            boolean isR = false;
            nWells++;
            if (referenceCurves == null) {
                isR = false;
            } else {
                for (List<Vec> rC : referenceCurves) {
                    if (rC == c) {
                        isR = true;
                        break;
                    }
                }
            }
            isRef.add(isR);
            if (isR) {
                nRefs++;
            }
        }
        // nNonRefs is the number of curves not matched as references.
        int nNonRefs = nWells - nRefs;
        // The iterator is advanced once per curve, in step with the loop, so each curve gets its
        // own flag from the first pass.
        Iterator<Boolean> refIt = isRef.iterator();
        for (List<Vec> c : curves) {
            boolean isR = refIt.next();
            // A null curve adds nothing to the three reference lists, so they stay index-aligned
            // with each other even though they may then be shorter than curves.
            if (c != null) {
                try {
                    where.set("Reference sample");
                    // Zero shift, no reference curve and temperature shift off make each curve
                    // normalised on its own; its shift value feeds the reference shift.
                    HRMCall call = HRMAlgo.call(c, init, fin, threshold, sd, 0, null, false, bilinear, problemSink,
                            intensityCallThreshold, intensityCallPositive);
                    refCurvesNormalised.add(call.normalisedCurve().get());
                    refTsVal.add(call.temperatureShiftValue().get());
                    // Non-reference curves share a small fixed proportion of the total weight
                    double w = (isR ? 1d / nRefs : 0.02 / nNonRefs);
                    refWeights.add(w);
                } catch (HRMAlgoException e) {
                    // Any failure in the reference pass aborts the whole analysis, and no per-well
                    // results are produced.
                    return ListAnalysisResult.failResult(e.getMessage(), "High Res. Melt");
                }
            }
        }
        // Each per-curve shift value is weighted by the weight at the same index.
        Double referenceShift = MathsUtils.weightedMean(refTsVal, refWeights);
        List<Spline> normedAndShiftedCurves = new ArrayList<Spline>();
        for (int i = 0; i < refCurvesNormalised.size(); i++) {
            List<Vec> c = refCurvesNormalised.get(i);
            double tSV = refTsVal.get(i);
            // Each normalised curve moves along x by referenceShift minus its own shift, and y is
            // unchanged. For example, referenceShift 0.5 and tSV 0.3 move the curve by +0.2.
            List<Vec> curve = CurveUtils.translate(c, Vecs.xy(referenceShift - tSV, 0d));
            // Splines are appended in the same order as refWeights, so index i of both lists
            // describes the same curve.
            normedAndShiftedCurves.add(Spline.createWithGradientsFromLastSegment(curve));
        }

        // The splines and weights together form the reference curve that every well is compared
        // against in the second pass.
        WeightedMeanFunction referenceCurve = new WeightedMeanFunction(normedAndShiftedCurves, refWeights);

        // The throttle is called once after each well in the loop below.
        TaskThrottle throttle = new TaskThrottle();
        int n = curves.size();
        int i = 0;
        for (List<Vec> c : curves) {
            try {
                where.set("Well " + (i + 1));
                // This pass uses the reference shift and reference curve from above, plus the
                // temperature shift setting read earlier.
                results.add(HRMAlgo.call(c, init, fin, threshold, sd, referenceShift, referenceCurve, shift, bilinear,
                        problemSink, intensityCallThreshold, intensityCallPositive));
            } catch (HRMAlgoException e) {
                return ListAnalysisResult.failResult(e.getMessage(), "High Res. Melt");
            }
            // Progress is the fraction of wells done: with 4 curves it reports 0.5 after the
            // second. For an empty list the loop never runs, so n is never a divisor.
            progress.progress((i + 1d) / n);
            i++;
            throttle.throttle();
            // Cancellation is checked only after a well has finished, and the results gathered so
            // far are dropped.
            if (cancelled.get()) {
                return ListAnalysisResult.cancellationResult("High Res. Melt");
            }
        }
        // The first argument is null, the calls follow curve order, and every problem from both
        // passes is included.
        return new ListAnalysisResult<Object, HRMCall>(null, results, problems, true);
    }

    /**
     * @return the editable {@link #target}
     */
    public Prop<PCRTarget> target() {
        return target;
    }

    /**
     * @return the editable {@link #referenceWell}
     */
    public Prop<Well> referenceWell() {
        return referenceWell;
    }

    /**
     * @return the editable {@link #useSetpoint}
     */
    public Prop<Boolean> useSetpoint() {
        return useSetpoint;
    }

    /**
     * @return the editable {@link #useBilinearNormalisation}
     */
    public Prop<Boolean> useBilinearNormalisation() {
        return useBilinearNormalisation;
    }

    /**
     * Instantiated and set to target
     */
    public static final PathStep<HRMAnalysisSettings, PCRTarget> toTarget = new PathStep<HRMAnalysisSettings, PCRTarget>() {
        @Override
        public Prop<PCRTarget> transform(HRMAnalysisSettings t) {
            return t.target();
        }
    };

    /**
     * Instantiated and set to referenceWell
     */
    public static final PathStep<HRMAnalysisSettings, Well> toReferenceWell = new PathStep<HRMAnalysisSettings, Well>() {
        @Override
        public Prop<Well> transform(HRMAnalysisSettings t) {
            return t.referenceWell();
        }
    };

    /**
     * Instantiated and set to useSetpoint
     */
    public static final PathStep<HRMAnalysisSettings, Boolean> toUseSetpoint = new PathStep<HRMAnalysisSettings, Boolean>() {
        @Override
        public Prop<Boolean> transform(HRMAnalysisSettings t) {
            return t.useSetpoint();
        }
    };

    /**
     * Instantiated and set to temperatureIntervals
     */
    public static final PathStep<HRMAnalysisSettings, CList<IntervalThreshold>> toTemperatureIntervals = new PathStep<HRMAnalysisSettings, CList<IntervalThreshold>>() {
        @Override
        public Prop<CList<IntervalThreshold>> transform(HRMAnalysisSettings t) {
            return t.temperatureIntervals();
        }
    };

    /**
     * Maps a settings object to its calculated intensityThresholds list.
     */
    public static final PathStep<HRMAnalysisSettings, CList<Bean>> toIntensityThresholds = new PathStep<HRMAnalysisSettings, CList<Bean>>() {
        @Override
        public Prop<CList<Bean>> transform(HRMAnalysisSettings t) {
            return t.intensityThresholds();
        }
    };

    /**
     * Maps a settings object to its calculated intensityCallThresholds list.
     */
    public static final PathStep<HRMAnalysisSettings, CList<Bean>> toIntensityCallThresholds = new PathStep<HRMAnalysisSettings, CList<Bean>>() {
        @Override
        public Prop<CList<Bean>> transform(HRMAnalysisSettings t) {
            return t.intensityCallThresholds();
        }
    };

    /**
     * Instantiated and set to filterSD
     */
    public static final PathStep<HRMAnalysisSettings, Double> toFilterSD = new PathStep<HRMAnalysisSettings, Double>() {
        @Override
        public Prop<Double> transform(HRMAnalysisSettings t) {
            return t.filterSD();
        }
    };

    /**
     * Instantiated and set to useTemperatureShift
     */
    public static final PathStep<HRMAnalysisSettings, Boolean> toUseTemperatureShift = new PathStep<HRMAnalysisSettings, Boolean>() {
        @Override
        public Prop<Boolean> transform(HRMAnalysisSettings t) {
            return t.useTemperatureShift();
        }
    };

    /**
     * Instantiated and set to useBilinearNormalisation
     */
    public static final PathStep<HRMAnalysisSettings, Boolean> toUseBilinearNormalisation = new PathStep<HRMAnalysisSettings, Boolean>() {
        @Override
        public Prop<Boolean> transform(HRMAnalysisSettings t) {
            return t.useBilinearNormalisation();
        }
    };

    /**
     * Instantiated and set to intensityThreshold
     */
    public static final PathStep<HRMAnalysisSettings, CoordinateThreshold> toIntensityThreshold = new PathStep<HRMAnalysisSettings, CoordinateThreshold>() {
        @Override
        public Prop<CoordinateThreshold> transform(HRMAnalysisSettings t) {
            return t.intensityThreshold();
        }
    };

    /**
     * Instantiated and set to intensityCallThreshold
     */
    public static final PathStep<HRMAnalysisSettings, CoordinateThreshold> toIntensityCallThreshold = new PathStep<HRMAnalysisSettings, CoordinateThreshold>() {
        @Override
        public Prop<CoordinateThreshold> transform(HRMAnalysisSettings t) {
            return t.intensityCallThreshold();
        }
    };

    /**
     * Instantiated and set to exclusions
     */
    public static final PathStep<HRMAnalysisSettings, AnalysisExclusionList> toExclusions = new PathStep<HRMAnalysisSettings, AnalysisExclusionList>() {
        @Override
        public Prop<AnalysisExclusionList> transform(HRMAnalysisSettings t) {
            return t.exclusions();
        }
    };

    /**
     * Instantiated and set to referenceWells
     */
    public static final PathStep<HRMAnalysisSettings, AnalysisSelectionList> toReferenceWells = new PathStep<HRMAnalysisSettings, AnalysisSelectionList>() {
        @Override
        public Prop<AnalysisSelectionList> transform(HRMAnalysisSettings t) {
            return t.referenceWells();
        }
    };

    /** Instantiated and set to genotypes */
    public static PathStep<HRMAnalysisSettings, CList<HRMGenotype>> toGenotypes = new PathStep<HRMAnalysisSettings, CList<HRMGenotype>>() {
        @Override
        public Prop<CList<HRMGenotype>> transform(HRMAnalysisSettings t) {
            return t.genotypes();
        }
    };

    /**
     * Maps a settings object to its manualGenotypesByWell list.
     */
    public static PathStep<HRMAnalysisSettings, CList<HRMGenotype>> toManualGenotypesByWell = new PathStep<HRMAnalysisSettings, CList<HRMGenotype>>() {
        @Override
        public Prop<CList<HRMGenotype>> transform(HRMAnalysisSettings t) {
            return t.manualGenotypesByWell();
        }
    };

}
