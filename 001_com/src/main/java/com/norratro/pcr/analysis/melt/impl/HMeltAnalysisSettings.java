/*
 * Holds the settings of a melt (Tm-calling) analysis as editable bean properties and runs that
 * analysis over a list of traces. Four properties are hidden from the bean view through metadata,
 * and a task keeps threshold names unique. makeAnalysis wraps an experiment and these settings in
 * a MeltAnalysis. analyse snapshots the derivative sign, thresholds and filter width under the
 * shared property lock. It then calls MeltDiffFast once per trace, using a distribution built from
 * that width.
 */
package com.norratro.pcr.analysis.melt.impl;

import com.norratro.maths.function.SymmetricFunctionLUTWithinRadius;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.ListAnalysis;
import com.norratro.pcr.analysis.ListAnalysisResult;
import com.norratro.pcr.analysis.algo.meltdiff.MeltDiffFast;
import com.norratro.pcr.analysis.melt.MeltAnalysisSettings;
import com.norratro.pcr.analysis.melt.MeltCall;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.wells.PCRTarget;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.concurrency.TaskThrottle;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.task.impl.UniqueNamesTask;
import org.tornetro.transformer.PathStep;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.vector.Vec;

public class HMeltAnalysisSettings extends BeanDefault implements MeltAnalysisSettings
    {

    /**
     * Threshold list edited by the user; the task built in the constructor keeps its names unique.
     */
    private final Prop<CList<HThreshold>> thresholds = editableList(HThreshold.class, "thresholds");

    private final Prop<Boolean> negateDerivative = editable("negateDerivative", true);

    private final Prop<PCRTarget> target = editable(PCRTarget.class, "target",
            (PCRTarget) null);

    // TODO needed?
    private final Prop<Boolean> useSetpoint = editable("useSetpoint", false);
    /**
     * Filter width, default 0.3, limited to 0.001..100; analyse turns it into the distribution
     * handed to every MeltDiffFast call.
     */
    private final Prop<Double> filterSD = ranged("filterSD", 0.3, 0.001, 100);

    // TODO Write a much smarter AnalysisExclusionList that just keeps
    // an Prop<Bean> list that extracts well-names from the items
    private final Prop<AnalysisExclusionList> exclusions = editable(
            AnalysisExclusionList.class, "exclusions", new AnalysisExclusionList());

    Prop<ImmutableIcon> illustration = create(
            "illustration",
            (ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM,
                    "analysis", "melt"))));

    private final SynchronousTaskExecutor thresholdsExe;

    public HMeltAnalysisSettings()
        {

            // The same metadata key is put on each of these properties so the bean view does not
            // display them.
            illustration.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
            target.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
            exclusions.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");

            // TODO just do this using an input-editable property instead
            useSetpoint.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");

            // The executor holding the uniqueness task is stored in a final field of these
            // settings.
            Task thresholdNameCheck = UniqueNamesTask.get(thresholds);
            thresholdsExe = new SynchronousTaskExecutor(thresholdNameCheck);
        }

    @Override
    public MeltAnalysis makeAnalysis(Experiment source)
        {
            return new MeltAnalysis(source, this);
        }

    @Override
    public Prop<CList<HThreshold>> thresholds()
        {
            return thresholds;
        }

    /**
     * See {@link #filterSD} (range 0.001-100)
     * 
     * @return the filterSD
     */
    public Prop<Double> filterSD()
        {
            return filterSD;
        }

    /**
     * See {@link #negateDerivative}
     * 
     * @return the negateDerivative
     */
    public Prop<Boolean> negateDerivative()
        {
            return negateDerivative;
        }

    @Override
    public Prop<AnalysisExclusionList> exclusions()
        {
            return exclusions;
        }

    @Override
    public Prop<ImmutableIcon> illustration()
        {
            return illustration;
        }

    @Override
    public ListAnalysisResult<Object, MeltCall> analyse(Dye dye, List<List<Vec>> data,
            ListAnalysis.AnalysisProgressListener listener, AtomicBoolean cancelled)
        {

            listener.progress(0.0);
            boolean negativeDerivative;
            List<MeltCall> calls = new ArrayList<MeltCall>(data.size());
            List<HThreshold> useThresholds;
            double startStDev;
            // All three settings are read inside one acquire/release pair so they form a
            // consistent snapshot. The release sits in finally, so an exception while reading
            // cannot leave the lock held. The thresholds are copied into a new list, so later
            // changes to the property's list do not alter the list the loop uses.
            Props.acquire();
            try
                {
                    negativeDerivative = negateDerivative().get();
                    useThresholds = new ArrayList<HThreshold>(thresholds().get());
                    startStDev = filterSD().get();
                }
            finally
                {
                    Props.release();
                }
            TaskThrottle throttle = new TaskThrottle();
            int i = 0;
            int n = data.size();

            // Built once from the snapshot width and shared by every trace.
            SymmetricFunctionLUTWithinRadius dist = MeltDiffFast.distribution(startStDev);

            // Each trace yields exactly one call, in input order, so calls.get(k) belongs to
            // data.get(k). An empty data list skips the loop and returns an empty result, never
            // dividing by n.
            for (List<Vec> trace : data)
                {

                    calls.add(MeltDiffFast.call(trace, negativeDerivative, useThresholds, dist));

                    // Progress is reported after each trace; with 4 traces it reads 0.25, 0.5,
                    // 0.75 and 1.0.
                    listener.progress((i + 1.0) / n);
                    i++;
                    throttle.throttle();

                    // Cancellation is checked only between traces, after the current one is
                    // called. A cancelled run therefore finishes that trace, then drops every call
                    // made so far in favour of the cancellation result.
                    if (cancelled.get())
                        {
                            return ListAnalysisResult.cancellationResult("Tm Calling");
                        }
                }

            // A completed run returns all calls with an empty problem list.
            return new ListAnalysisResult<Object, MeltCall>(null, calls, new LinkedList<Problem>(),
                    true);
        }

    @Override
    public Prop<PCRTarget> target()
        {
            return target;
        }

    @Override
    public Prop<Boolean> useSetpoint()
        {
            return useSetpoint;
        }

    /**
     * Path step from a settings bean to its negateDerivative property, returning the same Prop the
     * accessor gives.
     */
    public static final PathStep<HMeltAnalysisSettings, Boolean> toNegateDerivative = new PathStep<HMeltAnalysisSettings, Boolean>()
        {
            @Override
            public Prop<Boolean> transform(HMeltAnalysisSettings input)
                {
                    return input.negateDerivative();
                }
        };

    }
