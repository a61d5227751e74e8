/*
 * Holds the melt-analysis view setting for the manual Tm range and keeps that range's type valid.
 * The manualTmRange property starts as a 50 to 100 range of type "Range from selection". A task
 * built on that property checks the range type against the three strings in
 * rangeOptionsListContents. When the type is none of them, the task picks a replacement from the
 * range's auto flag. The static path step exposes the property to code that navigates beans by
 * path.
 */
package com.norratro.pcr.analysis.melt.auto.std.impl;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.properties.Prop;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.ManualRange;

public class MeltAnalysisViewSettingsAutoStd extends BeanDefault
    {

    private final Prop<ManualRange> manualTmRange = editable(
            ManualRange.class, "manualTmRange", new ManualRange(50, 100,
                    "Range from selection"));

    /**
     * Option order matters: the repair task writes index 0 for a manual range and index 1 for an
     * automatic one, so inserting or reordering entries changes which type gets written back.
     */
    public final static CListDefault<String> rangeOptionsListContents = new CListDefault<String>(
            Arrays.asList("User-specified range",
                    "Range from peak range", "Range from selection"));

    /**
     * Executor for the type-repair task, assigned once in the constructor.
     */
    private SynchronousTaskExecutor taskExe;

    public MeltAnalysisViewSettingsAutoStd()
        {
            // Replace an unknown range type with the default matching the auto flag
            Task task = BuildTask
                    .on(manualTmRange)
                    .withResponse(new CancellableResponse()
                        {

                            @Override
                            public void respond(AtomicBoolean cancelled)
                                {
                                    // Only a type missing from the three options is touched; a
                                    // valid type is left as it is, even one that disagrees with
                                    // the auto flag. The cancelled flag is not consulted.
                                    if (!rangeOptionsListContents
                                            .contains(manualTmRange.get()
                                                    .type().get()))
                                        {
                                            // Auto true gives "Range from peak range" (index 1)
                                            // and false gives "User-specified range" (index 0);
                                            // for example, an automatic range with an unrecognised
                                            // type becomes a peak-range type.
                                            if (((Boolean) manualTmRange
                                                    .get().auto().get()).booleanValue())
                                                {
                                                    manualTmRange
                                                            .get()
                                                            .type()
                                                            .set(rangeOptionsListContents
                                                                    .get(1));
                                                }
                                            else
                                                {
                                                    manualTmRange
                                                            .get()
                                                            .type()
                                                            .set(rangeOptionsListContents
                                                                    .get(0));
                                                }
                                        }

                                }
                        });
            this.taskExe = new SynchronousTaskExecutor(task);
        }

    public Prop<ManualRange> manualTmRange()
        {
            return manualTmRange;
        }

    /**
     * Path step from a settings bean to its manualTmRange property; it returns the same Prop the
     * accessor gives, so edits made through the path reach this bean.
     */
    public static final PathStep<MeltAnalysisViewSettingsAutoStd, ManualRange> toManualTmRange = new PathStep<MeltAnalysisViewSettingsAutoStd, ManualRange>()
        {
            @Override
            public Prop<ManualRange> transform(MeltAnalysisViewSettingsAutoStd input)
                {
                    return input.manualTmRange();
                }
        };
    }
