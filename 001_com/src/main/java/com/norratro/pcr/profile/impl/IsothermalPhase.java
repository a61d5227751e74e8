/*
 * Repeats one editable thermal stage for a set number of cycles and exposes the result as a
 * calculated list with one stage per cycle, built from cycleCount and stage. The description names
 * the count and the stage temperature. applySummary restricts the stage to the device, then caps
 * its rate at the slower of the heating and cooling limits. adaptForRunSettingsUpdate shortens the
 * hold time by the cycling acquisition time delta, holding Props.acquire until Props.release. The
 * phase reports the CYCLE phase type.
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

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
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
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;

/**
 * Default implementation of a PCR phase consisting of multiple cycles, each of which a single thermal state<br>
 * <b>Note:</b>: This is not a cycle phase in the strict sense, since it only acquires at one point in each cycle.  Properly it would be called 
 * a repeated hold phase.
 */
public class IsothermalPhase extends BeanDefault implements Phase {
	public static final PropName<String> NAME = PropName.create(String.class, "name");
	public static final PropName<Integer> CYCLE_COUNT = PropName.create(Integer.class, "cycleCount");
	
	/**
	 * Defaults to 100 cycles; the value filter limits it to the range 1 to 1500 inclusive.
	 */
	private Prop<Integer> cycleCount = create("cycleCount", 100, Values.range(Filters.comparison(ComparisonType.MORE_THAN_OR_EQUAL, 1), Filters.comparison(ComparisonType.LESS_THAN_OR_EQUAL, 1500)));
	/**
	 * The default stage comes from PCR.thermalStage; updateOnLoad later replaces the whole stage
	 * object.
	 */
	private Prop<ThermalStage> stage = editable(ThermalStage.class, "stage", PCR.thermalStage(false, 60d, 3d, 20d));
	
	private class AllStagesCalculation implements Calculation<List<Stage>> {
		private Set<Prop<?>> sourceProps;
		
		public AllStagesCalculation() {
			IdentityHashSet sources = new IdentityHashSet();
			sources.add(cycleCount);
			sources.add(stage);
			sourceProps = Collections.unmodifiableSet(sources);
		}

		@Override
		public List<Stage> calculate() {
			int cycles = cycleCount.get();
			// A count below 1 is raised to 1, so there is always at least one stage; a count of 0
			// gives one stage.
			if(cycles < 1) {
				cycles = 1;
			}
			
			// Every stage in the result shares this single request, built with the NONE and SINGLE
			// modes.
			AcquisitionRequestDefault normalAcquisition = new AcquisitionRequestDefault(AcquisitionMode.NONE, AcquisitionMode.SINGLE);
			
			// Stage indices for each cycle
			Map<String, String> cycleStageIndices = new HashMap<String, String>();
			cycleStageIndices.put("CYCLING_ACQUISITION", "0");
			cycleStageIndices.put("CYCLE_INDEX", "0");
			cycleStageIndices.put("CYCLE_STAGE_INDEX", "0");
			
			List<Stage> result = new LinkedList<Stage>();
			
			// For example, 3 cycles give three stages with CYCLE_INDEX and CYCLING_ACQUISITION of
			// 1, 2 and 3, and CYCLE_STAGE_INDEX always 0.
			for(int i = 0 ; i < cycles ; i++) {
				cycleStageIndices.put("CYCLING_ACQUISITION", Integer.toString(i + 1));
				cycleStageIndices.put("CYCLE_INDEX", Integer.toString(i + 1));
				
				// Every cycle wraps the same ThermalStage object read from the prop.
				ThermalStage thermalStage = stage.get();
				cycleStageIndices.put("CYCLE_STAGE_INDEX", Integer.toString(0));
				
				result.add(new StageDefault(thermalStage, normalAcquisition, cycleStageIndices));
			}
			
			return result;
		}

		@Override
		public Set<Prop<?>> getSources() {
			return sourceProps;
		}
	}

	private CListCalculated<Stage> stageList = new CListCalculated<Stage>(new AllStagesCalculation());
	
	private ListProp<Stage> stages = createList(Stage.class, "stages", stageList);

	private Prop<String> name = editable("name", "Isothermal Phase");
	
	ListCalculation<Changeable, String> descriptionCalc = new ListCalculation<Changeable, String>() {

		@Override
		public String calculate(List<? extends Changeable> sourceList) {
			// Uses fixed English text, not Messages, and appends the temperature without
			// formatting; for example, 100 cycles at 60.0 give "100 isothermal acquisitions at
			// 60.0℃".
			String result = cycleCount().get() + " isothermal acquisitions at " + stage().get().temperature().get() + "℃";
			
			return result;
		}
	};
	private Prop<String> description = listCalculated(String.class, "description", descriptionCalc, cycleCount, stage);
	
	private final Prop<Boolean> locked = editable("locked", false);
	
	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> updateEffects) {
		// Setting the stage prop makes both the stage list and the description recalculate.
		stage.set(PCR.updateThermalStage(stage.get(), false, updateEffects));
	}

	/**
	 * Path step from a phase to its cycle count prop.
	 */
	public static final PathStep<IsothermalPhase, Integer> toCycleCount = new PathStep<IsothermalPhase, Integer>() {
		@Override
		public Prop<Integer> transform(IsothermalPhase source) {
			return source.cycleCount();
		}
	};
	
	/**
	 * Path step from a phase to its single thermal stage prop.
	 */
	public static final PathStep<IsothermalPhase, ThermalStage> toStage = new PathStep<IsothermalPhase, ThermalStage>() {
		@Override
		public Prop<ThermalStage> transform(IsothermalPhase source) {
			return source.stage();
		}
	};

	/**
	 * Mutable locked state
	 */
	@Override
        public Prop<Boolean> locked() {
		return locked;
	}

	@Override
        public Prop<String> name() {
		return name;
	}
	
	@Override
        public Prop<String> description() {
		return description;
	}

	public Prop<ThermalStage> stage() {
		return stage;
	}
	
	public ListProp<Stage> stages() {
		return stages;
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
		
		// NOTE: as we are not using any ramping in this phase, only the slower of the heating (USUALLY this will be the heating rate) and cooling rate is relevant

		double heatingRate = summary.maximumHeatingRate().get();
		double coolingRate = summary.maximumCoolingRate().get();
		
		// With no ramping, only the slower of the two limits matters; for example, heating 4 and
		// cooling 2.5 give 2.5.
		double relevantRate = Math.min(heatingRate, coolingRate);
		
		ThermalStage stage = this.stage.get();
		
		// Restriction happens before the rate is read, so the cap below applies to the restricted
		// stage.
		ProfileUtils.restrictHoldTimeAndTemperature(false, stage, summary);
		
		double rate = stage.rate().get();
		
		// The 0.0001 margin leaves a rate that already equals the limit unchanged.
		if(rate > relevantRate + 0.0001) {
			stage.rate().set(relevantRate);
		}
	}

	@Override
	public PhaseType phaseType() {
		return PhaseType.CYCLE;
	}

	@Override
	public boolean assessesCompatibility() {
		return false;
	}

	@Override
	public List<Problem> assessCompatibility(Phase existingPhase) {
		return new LinkedList<Problem>();
	}

	@Override
	public void adaptForRunSettingsUpdate(
			DeviceRunSettingsUpdateResults results) {
		
		// The finally block makes sure release runs even if reading or setting the hold time
		// throws.
		Props.acquire();
		try {
			// Calculate new required hold time for isothermal stage, considering cycling acquisition time delta
			ThermalStage thermalStage = this.stage.get();
			double holdTime = thermalStage.hold().get();
			
			// For example, hold 20 with delta 2.5 gives 17.5, and delta 25 would give -5, which is
			// then raised to 0.01; a negative delta lengthens the hold.
			double targetHoldTime = holdTime - results.getCyclingAcquisitionTimeDelta();
			
			if(targetHoldTime < 0.01) {
				targetHoldTime = 0.01;
			}
			thermalStage.hold().set(targetHoldTime);
			
			// Logs the change to standard output, not through any logging framework.
			System.out.println("Updated isothermal acquisition hold time from " + holdTime + "s to " + targetHoldTime + "s to allow for cycling acquisition time delta " + results.getCyclingAcquisitionTimeDelta() + "s.");
		} finally {
			Props.release();
		}
		
	}
}
