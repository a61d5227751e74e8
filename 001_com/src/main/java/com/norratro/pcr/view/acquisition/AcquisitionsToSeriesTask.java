package com.norratro.pcr.view.acquisition;

import com.norratro.maths.curve.CurveUtils;
import com.norratro.maths.interval.integer.IntegerIntervalDefault;
import com.norratro.pcr.acquisition.Acquisition;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.StageState;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.Well;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.collection.CNavigableMap;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.generic.scatter.ScatterData;
import org.tornetro.graph.generic.scatter.ScatterDataDefault;
import org.tornetro.graph.generic.scatter.ScatterGraphDataMapDefault;
import org.tornetro.graph.generic.selection.HierarchyID;
import org.tornetro.graph.generic.selection.HierarchyIDDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Task to create graph data for the acquisitions of the selected dyes / channels
 * in each well, one line per phase.
 * 
 */
public class AcquisitionsToSeriesTask implements Task {

	/**
	 * First stage of background within phase
	 */
	private static final int BACKGROUND_START = 3;

	/**
	 * Number of stages of background within phase
	 */
	private static final int BACKGROUND_COUNT = 3;

	/**
	 * Acquisitions to graph
	 */
	private final Prop<? extends Acquisitions> acquisitionsProp;

	/**
	 * Indices describing which dyes / channels to graph
	 */
	private final Prop<? extends CCollection<Integer>> channelIndices;

	/**
	 * List of available dyes / channels
	 */
	private final Prop<? extends CList<Bean>> channels;

	/**
	 * Wells to choose from
	 */
	private final Prop<CList<Well>> wells;

	/**
	 * If true, x-axis will be time (in minutes and seconds). If false, it
	 * will be acquisition index.
	 */
	private final boolean byTime;

	/**
	 * Profile to graph
	 */
	private final Prop<Profile> profile;
	
	/**
	 * Correct for background?
	 */
	private final Prop<Boolean> backgroundOffset;

	/**
	 * Output destination for data
	 */
	private final Prop<CNavigableMap<HierarchyID<String>, List<ScatterData<HierarchyID<String>>>>> output;

	/**
	 * Settings for the graph
	 */
	private final GraphSettings<HierarchyID<String>> graphSettings;

	/**
	 * Props whose changes trigger a recalculation; unmodifiable once the constructor finishes.
	 */
	private Set<Changeable> sources;

	/**
	 * Construct task
	 * 
	 * @param acquisitionsProp
	 *            acquisitions
	 * @param channels
	 *            dyes / channels
	 * @param channelIndices
	 *            which dyes / channels to display
	 * @param wells
	 *            wells to display
	 * @param byTime
	 *            whether to plot against time rather than acquisition index
	 * @param profile
	 *            profile to display
	 * @param backgroundOffsetProp
	 *            whether to correct for background signal in absolute values
	 * @param output
	 *            will be updated with graph data
	 * @param graphSettings
	 *            style for graph
	 * @param selectionHighlightProp
	 *            not used
	 */
	public AcquisitionsToSeriesTask(
			Prop<? extends Acquisitions> acquisitionsProp,
			Prop<? extends CList<Bean>> channels,
			Prop<? extends CCollection<Integer>> channelIndices, Prop<CList<Well>> wells,
			boolean byTime, Prop<Profile> profile, Prop<Boolean> backgroundOffsetProp,
			Prop<CNavigableMap<HierarchyID<String>, List<ScatterData<HierarchyID<String>>>>> output,
			GraphSettings<HierarchyID<String>> graphSettings, Prop<Boolean> selectionHighlightProp) {

		this.acquisitionsProp = acquisitionsProp;
		this.channels = channels;
		this.channelIndices = channelIndices;
		this.wells = wells;
		this.byTime = byTime;
		this.profile = profile;
		this.backgroundOffset = backgroundOffsetProp;
		this.output = output;
		this.graphSettings = graphSettings;

		// Identity set, so sources are compared by reference, not by equals.
		Set<Changeable> sources = new IdentityHashSet<Changeable>();
		sources.add(acquisitionsProp);
		sources.add(channels);
		sources.add(channelIndices);
		sources.add(wells);
		sources.add(profile);
		sources.add(backgroundOffsetProp);

		this.sources = Collections.unmodifiableSet(sources);

	}

	@Override
	public Set<? extends Changeable> getSources() {
		return sources;
	}

	/**
	 * Standard calculation function, called in propeller thread
	 * 
	 * @return map of headers to data
	 */
	public Map<HierarchyID<String>, List<ScatterData<HierarchyID<String>>>> calculate() {
		Acquisitions a = acquisitionsProp.get();
		// Create mutable map
		ScatterGraphDataMapDefault<HierarchyID<String>> data 
			= new ScatterGraphDataMapDefault<HierarchyID<String>>();
		CList<Bean> dyeList = channels.get();
		CList<Well> wells = this.wells.get();
		Profile profile = this.profile.get();
		// With any of these inputs missing, an empty map is returned and the graph shows its
		// no-data message.
		if (dyeList == null || wells == null || a == null || profile == null) {
			return data;
		}
		int wellCount = wells.size();
		// Data is calculated per well
		for (Integer dyeIndex : channelIndices.get()) {
			// Out-of-range channel indices are skipped instead of throwing.
			if (dyeIndex < 0 || dyeIndex >= dyeList.size()) {
				continue;
			}
			Bean dye = dyeList.get(dyeIndex);
			for (int wellIndex = 0; wellIndex < wellCount; wellIndex++) {
				Profile wellProfile = profile.getProfileForWell(wellIndex);
				List<Phase> phases = new ArrayList<Phase>(wellProfile.phases().get());

				// Black is used when the well has no sample.
				Color color = Color.black;
				Sample sample = wells.get(wellIndex).sample().get();
				if (sample != null) {
					color = sample.color().get();
				}

				List<List<AcquisitionIndex>> points = new ArrayList<List<AcquisitionIndex>>();

				int phaseIndex = 0;
				
				List<Double> offsets = new ArrayList<Double>();
				
				for (Phase phase : phases) {
					int stageIndex = 0;
					
					List<AcquisitionIndex> phasePoints = new ArrayList<AcquisitionIndex>();
					
					List<Vec> phaseBgPoints = new ArrayList<Vec>();
					
					for (Stage stage : phase.stages().get()) {
						// Each stage contributes a RAMP and then a HOLD index, in that order, so
						// points stay in chronological order within a phase.
						AcquisitionIndex index = new AcquisitionIndex(
								wellIndex, phaseIndex, stageIndex, StageState.RAMP);
						AcquisitionIndex index2 = new AcquisitionIndex(
								wellIndex, phaseIndex, stageIndex, StageState.HOLD);
						phasePoints.add(index);
						phasePoints.add(index2);	
						// Only stages annotated for cycling acquisition supply background samples,
						// taking the first HOLD acquisition of each.
						if (stage.annotations().get().containsKey("CYCLING_ACQUISITION")) { //$NON-NLS-1$
							Iterator<Acquisition> content = null;
							if (dye instanceof Dye) {
								Set<Dye> dyes = wells.get(wellIndex).dyeToAssignments().get().keySet();
								// A dye not assigned to this well gives no content and so no data.
								if (dyes.contains((Dye) dye))
									content = a.contents((Dye) dye, dyes, index2).iterator();							
							}
							else
								content = a.channelContents(dye, index2).iterator();
							if (content != null && content.hasNext())
								phaseBgPoints.add(Vecs.vec(content.next().getLevel()));
						}
						stageIndex++;
					}
					
					points.add(phasePoints);
					
					// The correction is the negated mean of cycling samples at BACKGROUND_START
					// with a length of BACKGROUND_COUNT, so at least six samples are needed (3 +
					// 3). With fewer samples, or with correction off, the offset is 0.
					if (backgroundOffset.get() && phaseBgPoints.size() >= AcquisitionsToSeriesTask.BACKGROUND_START + AcquisitionsToSeriesTask.BACKGROUND_COUNT)
						offsets.add(-CurveUtils.findMeanInIndexInterval(phaseBgPoints, 0, 
							new IntegerIntervalDefault(AcquisitionsToSeriesTask.BACKGROUND_START, AcquisitionsToSeriesTask.BACKGROUND_COUNT)));
					else offsets.add(0.0d);
					
					// phaseIndex must advance in step with the phases list because
					// AcquisitionIndex and offsets are matched by position.
					phaseIndex++;
				}

				// Running acquisition index across all phases of the well
				int pIndex = 1;

				// At this point we have all acquisition indices in lists as follows:
				// [phase1_ramp0, phase1_hold0, phase1_ramp1, phase1_hold1, ...]
				// [phase2_ramp0, phase2_hold0, phase2_ramp1, phase2_hold1, ...]
				// and so on for all phases

				// Now we need to generate each line
				for (int i = 0; i < phases.size(); i++) {
					// Get all data points in the phase
					List<Vec> phasePoints = new LinkedList<Vec>();
					// Saturated points are collected separately and drawn as red squares over the
					// line.
					List<Vec> phaseHighlights = new LinkedList<Vec>();

					List<AcquisitionIndex> rampHoldIndices = points.get(i);

					// The same per-phase offset is added to every level in the phase.
					double background = offsets.get(i);

					// For each acquisition index pair, find corresponding data
					for (AcquisitionIndex index: rampHoldIndices) {
						Iterable<Acquisition> content = null;
						if (dye instanceof Dye) {
							Set<Dye> dyes = wells.get(wellIndex).dyeToAssignments().get().keySet();
							if (dyes.contains((Dye) dye))
								content = a.contents((Dye) dye, dyes, index);							
						}
						else
							content = a.channelContents(dye, index);
						if (content != null) {
							for (Acquisition acquisition : content) {
								// In index mode x is pIndex, which keeps counting across phases.
								// For example, if phase 1 has 5 acquisitions, phase 2 starts at x
								// = 6.
								Vec point = Vecs.vec(byTime ? acquisition.getTime() : pIndex, acquisition.getLevel() + background, 
										acquisition.getTemperature(), acquisition.getSetpoint());
								phasePoints.add(point);
								// Add to highlight list if acquisition was saturated
								if (acquisition.getSaturated()) {
									phaseHighlights.add(point);
								}
								pIndex++;
							}
						}
					}

					// A line needs at least two points; a single point is dropped, although it can
					// still appear as a saturation highlight.
					if (phasePoints.size() > 1)
						data.add(ScatterDataDefault.line(
								new HierarchyIDDefault<String>(wellIndex, wellProfile.phases().get().get(i).phaseType().toString() + " (" + (i + 1) + ")"), //$NON-NLS-1$ //$NON-NLS-2$
								phasePoints, color, true));

					// Add saturation highlight if needed
					if (!phaseHighlights.isEmpty()) {
						// Uses the same id as the line, so hover and selection treat both as one
						// series.
						data.add(ScatterDataDefault.points(
								new HierarchyIDDefault<String>(wellIndex, wellProfile.phases().get().get(i).phaseType().toString() + " (" + (i + 1) + ")"), //$NON-NLS-1$ //$NON-NLS-2$
								phaseHighlights, Color.RED, ScatterDataDefault.SQUARE_STAMP));
					}
				}
			}
		}
		return data;
	};

	@Override
	public void respond(AtomicBoolean cancel) {
		// Computes and replaces the output while holding the Props lock, so listeners see the
		// whole update at once; the lock is released even if an exception is thrown. The cancel
		// flag is not checked.
		Props.acquire();
		try {
			Map<HierarchyID<String>, List<ScatterData<HierarchyID<String>>>> result = calculate();
			// Update output
			output.get().replace(result);
		} finally {
			Props.release();
		}
	}

}
