/*
 * Models a hold as one editable thermal stage whose calculated stage list always holds exactly one
 * stage, rebuilt whenever the holdStage prop is set. The description is rebuilt from the same prop
 * and shows the stage's temperature and hold time. applySummary first restricts the stage's hold
 * time and temperature to the device through ProfileUtils, then caps its rate at the device's
 * heating or cooling limit. assessCompatibility returns a warning only when the phase being
 * compared has a different phase type.
 */
package com.norratro.pcr.profile.impl;

import com.norratro.pcr.PCR;
import com.norratro.pcr.ProjectUpdateEffect;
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
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.ListCalculation;
import org.tornetro.properties.list.ListProp;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.GeneralUtils;

/**
 * Default implementation of a Phase representing a hold, where device will maintain a specific temperature for a specific length of time
 */
public class HoldPhase extends BeanDefault implements Phase {

	public static final PropName<String> NAME = PropName.create(String.class, "name");
	
	/**
	 * The default stage comes from PCR.thermalStage; updateOnLoad later replaces the whole stage
	 * object.
	 */
	private Prop<ThermalStage> holdStage = editable(ThermalStage.class, "holdStage", PCR.thermalStage(false, 95d, 3d, 120d));
	
	/**
	 * Its only source is the holdStage prop, so setting that prop is what triggers recalculation.
	 */
	private class HoldStagesCalculation implements Calculation<List<Stage>> {
		private Set<Prop<?>> sourceProps;
		
		public HoldStagesCalculation() {
			IdentityHashSet sources = new IdentityHashSet();
			sources.add(holdStage);
			sourceProps = Collections.unmodifiableSet(sources);
		}

		@Override
		public List<Stage> calculate() {
			// The capacity is 1 because the result always holds the single hold stage.
			List<Stage> result = new ArrayList<Stage>(1);
			Stage newStage = new StageDefault(holdStage().get(), new AcquisitionRequestDefault());
			result.add(newStage);
			return result;
		}

		@Override
		public Set<Prop<?>> getSources() {
			return sourceProps;
		}
	}
	
	private CListCalculated<Stage> stageList = new CListCalculated<Stage>(new HoldStagesCalculation());
	
	private ListProp<Stage> stages = createList(Stage.class, "stages", stageList);

	private Prop<String> name = editable("name", Messages.getString("hold_phase"));
	
	private final Prop<Boolean> locked = editable("locked", false);
	
	/**
	 * Created as 0 and never set anywhere in this class.
	 */
	private final Prop<Integer> cycleCount = create("cycleCount", 0);

	/**
	 * Reads the current hold stage directly, ignoring sourceList, and gives the temperature, the
	 * for-text, the hold time and the seconds abbreviation, with both numbers formatted by twoDP.
	 */
	ListCalculation<Prop<? extends ThermalStage>, String> descriptionCalc = new ListCalculation<Prop<? extends ThermalStage>, String>() {

		@Override
		public String calculate(List<? extends Prop<? extends ThermalStage>> sourceList) {
			
			String result = GeneralUtils.twoDP(holdStage().get().temperature().get()) +
					Messages.getString("description_degrees_celsius_for") + GeneralUtils.twoDP(holdStage().get().hold().get()) + Messages.getString("description_seconds_abbreviation");
			
			return result;
		}
	};
	private Prop<String> description = listCalculated(String.class, "description", descriptionCalc, holdStage);


	public static final PathStep<HoldPhase, ThermalStage> toHoldStage = new PathStep<HoldPhase, ThermalStage>() {
		@Override
		public Prop<ThermalStage> transform(HoldPhase source) {
			return source.holdStage();
		}
	};
	
	public Prop<Integer> cycleCount() {
		return cycleCount;
	}
	
	@Override
	public void applySummary(DeviceSummary summary,
			DeviceRunSettings runSettings) {
		
		// The device limits are read before the stage is restricted; they are not changed by that
		// call.
		double heatingRate = summary.maximumHeatingRate().get();
		double coolingRate = summary.maximumCoolingRate().get();
		
		ThermalStage stage = holdStage().get();
		
		// Restriction comes first, so the temperature checked below is the already restricted one.
		ProfileUtils.restrictHoldTimeAndTemperature(false, stage, summary);
		
		double temp = stage.temperature().get();
		double rate = stage.rate().get();
		
		// Above 75 the rate is capped at the heating limit, and at 75 or below it is capped at the
		// cooling limit. For example, temperature 95, rate 5 and heating limit 4 give a rate of 4.
		// The 0.0001 margin leaves a rate that already equals the limit unchanged.
		if(temp > 75d) {
			if(rate > heatingRate + 0.0001) {
				stage.rate().set(heatingRate);
			}
		} else {
			if(rate > coolingRate + 0.0001) {
				stage.rate().set(coolingRate);
			}
		}
		
		
	}

	/**
	 * The hold defined by this phase
	 */
	public Prop<ThermalStage> holdStage() {
		return holdStage;
	}

	/**
	 * Mutable locked state
	 */
	@Override
	public Prop<Boolean> locked() {
		return locked;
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
	
	@Override
	public String toString() {
		return name().get();
	}

	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> updateEffects) {
		// Replacing the whole stage sets the holdStage prop, which is the source for both the
		// stage list and the description.
		holdStage.set(PCR.updateThermalStage(holdStage.get(), false, updateEffects));
	}

	@Override
	public PhaseType phaseType() {
		return PhaseType.HOLD;
	}

	@Override
	public boolean assessesCompatibility() {
		return true;
	}

	@Override
	public List<Problem> assessCompatibility(Phase existingPhase) {
		List<Problem> result = new LinkedList<Problem>();
		// A phase of the same type, such as another hold, gives an empty list; any other type
		// gives one warning.
		if(existingPhase.phaseType() == phaseType()) {
			return result;
		}
		
		Problem problem = new ProblemDefault(Messages.getString("compatibility_incompatible_phase_class_message"), Messages.getString("hold_phase"), Problem.ProblemSeverity.WARNING);
		result.add(problem);
		return result;
	}

	/**
	 * A run settings update leaves this phase unchanged.
	 */
	@Override
	public void adaptForRunSettingsUpdate(
			DeviceRunSettingsUpdateResults results) {
		
	}
}
