/*
 * Keeps one AnalysisExclusion per well of a run in an editable list property. resizeToWellCount
 * grows the list with new, not-excluded entries or trims it from the end. makeResizeExecutor
 * connects that resize to the well count of the experiment's run. excluded reads a single well's
 * flag and falls back to false. Reads and writes are bracketed by Props.acquire and Props.release.
 */
package com.norratro.pcr.analysis;

import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.PathStep;

/**
 * A list of {@link AnalysisExclusion} corresponding to exclusions
 * for analyses of every well in a Run.
 */
public class AnalysisExclusionList extends BeanDefault implements ResizesToWellCount {
	
	/**
	 * @see #exclusions()
	 */
	private final Prop<CList<AnalysisExclusion>> exclusions = editableList(AnalysisExclusion.class, "exclusions");
			
	/**
	 * The argument is the target well count. Existing entries keep their indices, so exclusions
	 * already set survive. For example, three entries resized to 5 gain two new entries that start
	 * not excluded, while resizing to 2 drops only the last entry. A null list or a list already
	 * of that size is left untouched.
	 */
	@Override
	public void resizeToWellCount(int efficiencies) {
		Props.acquire();
		try {
			CList<AnalysisExclusion> current = exclusions.get();
			if (current == null) {
				return;
			}
			if (current.size() == efficiencies) {
				return;
			}
			// The new contents are built on a copy and applied with a single replace call rather
			// than editing the current list element by element.
			List<AnalysisExclusion> neu = new ArrayList<AnalysisExclusion>(current);
			
			while (neu.size() < efficiencies) {
				neu.add(new AnalysisExclusionDefault());
			}
			
			while (neu.size() > efficiencies) {
				neu.remove(neu.size() - 1);
			}
			
			current.replace(neu);
		} finally {
			Props.release();
		}
	}
	
	/**
	 * The well count is followed from the experiment reference through its run to the device
	 * summary. The task is built on both the resizable property and that count. Its response
	 * resizes whatever object resizable holds at that moment and does nothing while either value
	 * is null.
	 */
	public static final SynchronousTaskExecutor makeResizeExecutor(
			final Prop<? extends ResizesToWellCount> resizable, Reference<Experiment> ref) {
		Prop<Integer> wellCount = Props.fromRef(Integer.class, ref).via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);
		Task task = BuildTask.on(resizable, wellCount).withResponse(new CancellableResponse() {
			@Override public void respond(AtomicBoolean cancel) {
				ResizesToWellCount list = resizable.get();
				Integer count = wellCount.get();
				if (list == null || count == null) {
					return;
				}				
				list.resizeToWellCount(count);				
			} 			
		});
		return new SynchronousTaskExecutor(task);
	}
		
	/**
	 * @see #exclusions()
	 */
	public static final PathStep<AnalysisExclusionList, CList<AnalysisExclusion>> toExclusions = new PathStep<AnalysisExclusionList, CList<AnalysisExclusion>>() {

		@Override
		public Prop<CList<AnalysisExclusion>> transform(AnalysisExclusionList from) {
			return from.exclusions();
		}
		
	};
	
	/**
	 * All of the {@link AnalysisExclusion AnalysisExclusions}, 
	 * contained as a {@link CList}
	 * @return
	 */
	public Prop<CList<AnalysisExclusion>> exclusions() {
		return exclusions;
	}
	
	/**
	 * An index outside the list or a null entry yields false, so callers may ask about any well
	 * index even before the list has been resized. For example, with three entries, index 3 gives
	 * false.
	 */
	public Boolean excluded(int index) {
		Props.acquire();
		try {
			CList<AnalysisExclusion> list = exclusions().get(); 
			if (index < 0 || index >= list.size()) {
				return false;
			}
			
			AnalysisExclusion exclusion = list.get(index);
			if (exclusion == null) {
				return false;
			}
			
			return exclusion.excluded().get();
			
		} finally {
			Props.release();
		}
	}
	
}
