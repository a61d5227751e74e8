/*
 * Keeps the melt temperature range shown by the view as an editable bean property, defaulting to
 * 50 to 100 with the type "Range from selection". The constructor builds a task on that property
 * and hands it to a synchronous executor. When the task responds, it sets the range's type only if
 * the current type is not one of the three shared options. A static path step exposes the property
 * to code that reaches bean properties by path.
 */
package com.norratro.pcr.analysis.melt.auto.impl;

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

public class MeltAnalysisViewSettingsAuto extends BeanDefault
{
	
	/**
	 * Range of temperatures to consider
	 */
	private final Prop<ManualRange> manualTmRange = editable(ManualRange.class,
			"manualTmRange", new ManualRange(50.0, 100.0,  //--default range
			                                 "Range from selection"));
	/**
	 * The response below reads this list by index, 0 for the user-specified type and 1 for the
	 * peak-range type, so reordering it changes what gets assigned.
	 */
	public static final CListDefault<String> rangeOptionsListContents = new CListDefault<String>(Arrays.asList(
			                    "User-specified range", "Range from peak range", "Range from selection"
	));
	
	
	/**
	 * Executes tasks for this analysis settings
	 */
	private SynchronousTaskExecutor taskExe;
	
	public MeltAnalysisViewSettingsAuto()
	{
		Task task = BuildTask.on(manualTmRange).withResponse(new CancellableResponse()
	    {
			@Override
			public void respond(AtomicBoolean cancelled)
			{
				if (!rangeOptionsListContents.contains(manualTmRange.get().type().get())) 
				// If not explicitly set
				{
					if (((Boolean) manualTmRange.get().auto().get()))
					{
						manualTmRange.get().type() 
							.set(rangeOptionsListContents.get(1));
					} else {
						manualTmRange.get().type() 
							.set(rangeOptionsListContents.get(0));
					}
					
				}
				
			}
	    });
		taskExe = new SynchronousTaskExecutor(task);
	}
	
	public static final PathStep<MeltAnalysisViewSettingsAuto, ManualRange> toManualTmRange = new PathStep<MeltAnalysisViewSettingsAuto, ManualRange>()
	{

		@Override
		public Prop<ManualRange> transform(MeltAnalysisViewSettingsAuto meltAnalysisViewSettings)
		{
			return meltAnalysisViewSettings.manualTmRange();
		}
	};
	
	public Prop<ManualRange> manualTmRange()
	{
		return manualTmRange;
	}
}
