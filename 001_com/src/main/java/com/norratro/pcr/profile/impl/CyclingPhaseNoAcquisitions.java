/*
 * Turns an editable cycle count and an editable list of thermal stages into one flat, calculated
 * list of stages, with one entry per thermal stage per cycle. The expansion runs in
 * AllStagesCalculation, which the CListCalculated re-evaluates whenever one of its declared source
 * props changes. The description prop is rebuilt from the same two props. updateOnLoad refreshes
 * every thermal stage in place through PCR.updateThermalStage, and applySummary hands the device
 * limits to ProfileUtils. The acquisitionStage and useFullHoldAcquisitions props are only stored
 * and exposed by this class.
 */
package com.norratro.pcr.profile.impl;

import com.norratro.pcr.PCR;
import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.acquisition.AcquisitionMode;
import com.norratro.pcr.acquisition.impl.AcquisitionRequestDefault;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Stage;
import com.norratro.pcr.profile.ThermalStage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.comparison.ComparisonType;
import org.tornetro.comparison.Filters;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.ListCalculation;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.values.Values;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.GeneralUtils;

/**
 * Default implementation of a full PCR phase (excluding acquisition), consisting of multiple cycles, each of which comprises multiple stages<br>
 * This type of cycling phase will not add acquisitions.
 */
public class CyclingPhaseNoAcquisitions extends BeanDefault implements Phase, CyclingPhaseLike {
	public static final PropName<String> NAME = PropName.create(String.class, "name");
	public static final PropName<Integer> CYCLE_COUNT = PropName.create(Integer.class, "cycleCount");
	
	/**
	 * Defaults to 45 cycles; the value filter limits it to the range 1 to 200 inclusive.
	 */
	private Prop<Integer> cycleCount = create("cycleCount", 45, Values.range(Filters.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1), Filters.comparison(ComparisonType.LESS_THAN_OR_EQUAL, 200)));
	private ListProp<ThermalStage> cycleThermalStages = editableList(ThermalStage.class, "cycleThermalStages");
	
	/**
	 * Builds the expanded stage list; getSources names the props whose changes make the calculated
	 * list recompute.
	 */
	private class AllStagesCalculation implements Calculation<List<Stage>> {
		private Set<Prop<?>> sourceProps;
		
		public AllStagesCalculation() {
			// An identity set compares the props by reference, so each source prop object counts
			// exactly once.
			IdentityHashSet sources = new IdentityHashSet();
			sources.add(cycleCount);
			sources.add(cycleThermalStages);
			sourceProps = Collections.unmodifiableSet(sources);
		}

		@Override
		public List<Stage> calculate() {
			
			
			int cycles = cycleCount.get();
			// A negative count is raised to zero, so the loop below runs no times and the result
			// is an empty list.
			if(cycles < 0) {
				cycles = 0;
			}
			
			AcquisitionRequestDefault holdAcquisition = new AcquisitionRequestDefault(AcquisitionMode.NONE, AcquisitionMode.SINGLE);
			AcquisitionRequestDefault normalAcquisition = new AcquisitionRequestDefault();
			
			// Index map handed to each built stage: CYCLE_INDEX is the 1-based cycle number and
			// CYCLE_STAGE_INDEX is the 0-based position within the cycle.
			Map<String, String> preCycleStageIndices = new HashMap<String, String>();
			preCycleStageIndices.put("CYCLE_INDEX", "0");
			preCycleStageIndices.put("CYCLE_STAGE_INDEX", "0");
			
			
			// Stage indices for each cycle
			Map<String, String> cycleStageIndices = new HashMap<String, String>();
			cycleStageIndices.put("CYCLING_ACQUISITION", "0");
			cycleStageIndices.put("CYCLE_INDEX", "0");
			cycleStageIndices.put("CYCLE_STAGE_INDEX", "0");
			
			List<Stage> result = new LinkedList<Stage>();
			
			// Stages come out cycle by cycle; for example, 2 cycles of two thermal stages give
			// four stages whose CYCLE_INDEX/CYCLE_STAGE_INDEX read 1/0, 1/1, 2/0 and 2/1.
			for(int i = 0 ; i < cycles ; i++) {
				cycleStageIndices.put("CYCLING_ACQUISITION", Integer.toString(i + 1));
				cycleStageIndices.put("CYCLE_INDEX", Integer.toString(i + 1));
				preCycleStageIndices.put("CYCLE_INDEX", Integer.toString(i + 1));
				
				int indexInCycle = 0;
				
				// If the thermal stage list is empty, no stages are added whatever the cycle
				// count.
				for(ThermalStage stage : cycleThermalStages) {
					cycleStageIndices.put("CYCLE_STAGE_INDEX", Integer.toString(indexInCycle));
					preCycleStageIndices.put("CYCLE_STAGE_INDEX", Integer.toString(indexInCycle));
					// Every stage produced here shares the single normalAcquisition request
					// instance.
					result.add(new StageDefault(stage, normalAcquisition, preCycleStageIndices));
					indexInCycle++;
				}
			}
			
			return result;
			
		}

		@Override
		public Set<Prop<?>> getSources() {
			return sourceProps;
		}
	}

	/**
	 * The calculated list owns the expansion, and the stages list prop wraps it so that readers
	 * see the recalculated contents.
	 */
	private CListCalculated<Stage> stageList = new CListCalculated<Stage>(new AllStagesCalculation());

	private ListProp<Stage> stages = createList(Stage.class, "stages", stageList);

	private Prop<String> name = editable("name", Messages.getString("cycling_phase_no_acqs"));
	
	/**
	 * Produces the count, the cycles-of text, then each stage temperature formatted by
	 * GeneralUtils.twoDP with the degrees text, and the to-text between consecutive temperatures.
	 */
	ListCalculation<Changeable, String> descriptionCalc = new ListCalculation<Changeable, String>() {

		@Override
		public String calculate(List<? extends Changeable> sourceList) {
			String result = cycleCount().get() + Messages.getString("description_cycles_of");
			
			CList<ThermalStage> stageList = cycleThermalStages().get();
			// An empty stage list gives the count, the cycles-of text and the no-stages text only.
			if(stageList.isEmpty()) {
				result = result + Messages.getString("description_no_stages");
				return result;
			}
			
			boolean first = true;
			for(ThermalStage stage : stageList) {
				// The separator goes only between temperatures, never before the first one.
				if(first == false) {
					result = result + Messages.getString("description_to");
				}
				String temp = GeneralUtils.twoDP(stage.temperature().get()) + Messages.getString("description_degrees_celsius");
				result = result + temp;
				first = false;
			}
			
			return result;
		}
	};
	/**
	 * Recalculated whenever cycleCount or cycleThermalStages changes.
	 */
	private Prop<String> description = listCalculated(String.class, "description", descriptionCalc, cycleCount, cycleThermalStages);
	
	private final Prop<Boolean> locked = editable("locked", false);
	
	private Prop<Boolean> useFullHoldAcquisitions = create("useFullHoldAcquisitions", false);
	/**
	 * Starts at -1; this class only stores and returns it.
	 */
	private Prop<Integer> acquisitionStage =  create("acquisitionStage", -1);

	public Prop<Boolean> useFullHoldAcquisitions() {
		return useFullHoldAcquisitions;
	}

	@Override
	public Prop<Integer> acquisitionStage() {
		return acquisitionStage;
	}
	
	/**
	 * Path step that lets callers navigate from a phase to its thermal stage list prop.
	 */
	public static final PathStep<CyclingPhaseNoAcquisitions, CList<ThermalStage>> toCycleThermalStages = new PathStep<CyclingPhaseNoAcquisitions, CList<ThermalStage>>() {
		@Override
		public Prop<CList<ThermalStage>> transform(
				CyclingPhaseNoAcquisitions source) {
			return source.cycleThermalStages();
		}
	};
	

	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> updateEffects) {
		List<ThermalStage> newTd = new ArrayList<ThermalStage>();
		// Walks a copy so that the replace call below does not change the list being iterated.
		for(ThermalStage stage : new ArrayList<ThermalStage>(cycleThermalStages.get())) {
			// Passes true, whereas the hold and isothermal phases pass false for the same
			// argument.
			newTd.add(PCR.updateThermalStage(stage, true, updateEffects));
		}
		// Swaps in the updated stages with a single replace call on the existing list.
		cycleThermalStages.get().replace(newTd);
	}

	@Override
	public Prop<Boolean> locked() {
		return locked;
	}

	public ListProp<ThermalStage> cycleThermalStages() {
		return cycleThermalStages;
	}

	public ListProp<Stage> stages() {
		return stages;
	}

	public Prop<String> name() {
		return name;
	}

	@Override
	public Prop<String> description() {
		return description;
	}

	public Prop<Integer> cycleCount() {
		return cycleCount;
	}
	
	@Override
	public String toString() {
		return name().get();
	}

	@Override
	public void applySummary(DeviceSummary summary, DeviceRunSettings runSettings) {
		ProfileUtils.applySummaryForCycling(this, summary, runSettings);
	}

	@Override
	public PhaseType phaseType() {
		return PhaseType.CYCLE;
	}

	@Override
	public boolean assessesCompatibility() {
		// Declares that it does not assess compatibility, and assessCompatibility below returns an
		// empty list to match.
		return false;
	}

	@Override
	public List<Problem> assessCompatibility(Phase existingPhase) {
		return new LinkedList<Problem>();
	}

	/**
	 * A run settings update leaves this phase unchanged.
	 */
	@Override
	public void adaptForRunSettingsUpdate(
			DeviceRunSettingsUpdateResults results) {
		
	}
}
