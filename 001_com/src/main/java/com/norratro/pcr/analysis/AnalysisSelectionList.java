/*
 * Keeps one AnalysisSelection per well in an editable list property. Growing the list pads it with
 * AnalysisReferenceSelection entries that start unselected, and shrinking it drops entries from
 * the end. makeResizeExecutor ties the size to the well count of the experiment's run. selected
 * reads one well's flag with a false fallback. All access to the list happens between
 * Props.acquire and Props.release.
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
 * A generic list of {@link AnalysisSelection AnalysisSelections}.
 */
public class AnalysisSelectionList extends BeanDefault implements ResizesToWellCount {

	/**
	 * @see #selections()
	 */
	private final Prop<CList<AnalysisSelection>> selections = editableList(AnalysisSelection.class, "selections");
			
	/**
	 * Resizes the list to the given well count while keeping existing selections at their indices.
	 * For example, two entries resized to 4 gain two unselected entries. A null list, or a list
	 * already of that size, is left as is.
	 */
	@Override
	public void resizeToWellCount(int efficiencies) {
		Props.acquire();
		try {
			CList<AnalysisSelection> current = selections.get();
			if (current == null) {
				return;
			}
			if (current.size() == efficiencies) {
				return;
			}
			// The adjusted copy replaces the contents in one call.
			List<AnalysisSelection> neu = new ArrayList<AnalysisSelection>(current);
			
			while (neu.size() < efficiencies) {
				neu.add(new AnalysisReferenceSelection());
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
	 * Derives the well count through the experiment, its run and the device summary. The response
	 * resizes the current resizable value and skips the resize while the list or the count is
	 * null.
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
	 * @see #selections()
	 */
	public static final PathStep<AnalysisSelectionList, CList<AnalysisSelection>> toSelections = new PathStep<AnalysisSelectionList, CList<AnalysisSelection>>() {

		@Override
		public Prop<CList<AnalysisSelection>> transform(AnalysisSelectionList from) {
			return from.selections();
		}
		
	};
		
	public Prop<CList<AnalysisSelection>> selections() {
		return selections;
	}
	
	/**
	 * Out-of-range indices and null entries give false instead of failing; otherwise the entry's
	 * selected value is returned.
	 */
	public Boolean selected(int index) {
		Props.acquire();
		try {
			CList<AnalysisSelection> list = selections().get(); 
			if (index < 0 || index >= list.size()) {
				return false;
			}
			
			AnalysisSelection exclusion = list.get(index);
			if (exclusion == null) {
				return false;
			}
			
			return exclusion.selected().get();
			
		} finally {
			Props.release();
		}
	}
}
