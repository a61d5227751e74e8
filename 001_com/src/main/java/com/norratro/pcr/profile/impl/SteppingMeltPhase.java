/*
 * Models a stepped melt phase as a bean of editable temperature, step, rate and hold properties.
 * Its stage list and description are computed from those properties rather than stored.
 * AllStagesCalculation turns the range into one stage per step, running upward from the lower
 * temperature to the higher. Each stage carries the phase's ramp rate, hold time and a shared
 * acquisition request. applySummary lowers the ramp rate to fit a device, while the compatibility
 * and run-settings hooks do nothing.
 */
package com.norratro.pcr.profile.impl;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.acquisition.AcquisitionMode;
import com.norratro.pcr.acquisition.impl.AcquisitionRequestDefault;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Stage;

import java.text.DecimalFormat;
import java.util.ArrayList;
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
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.ListCalculation;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.ListProp;
import org.tornetro.properties.values.ValueProcessor;
import org.tornetro.properties.values.Values;
import org.tornetro.transformer.PathStep;

public class SteppingMeltPhase extends BeanDefault implements Phase 
{
	/**
	 * Name of the name property
	 */
	public static final PropName<String> NAME = PropName.create(String.class, "name");
	
	/**
	 * Both ends are only rounded to three decimals and never clipped, so either may be the larger
	 * one; the stage calculation orders them itself.
	 */
	private final Prop<Double> initialTemperature;
	private final Prop<Double> finalTemperature;
	
	/**
	 * Change in temperature of each step
	 */
	private final Prop<Double> temperatureStep;
	
	/**
	 * Temperature change rate
	 */
	private final Prop<Double> rampRate;
	
	/**
	 * Time to hold temperature at the end of each step
	 */
	private final Prop<Double> holdTime;
	/**
	 * stageList holds the list produced by AllStagesCalculation, and stages exposes it as this
	 * phase's stage property.
	 */
	private final CListCalculated<Stage> stageList;
	private final ListProp<Stage> stages;
	
	/**
	 * An editable property to record the name for this Phase
	 */
	private final Prop<String> name = editable("name", Messages.getString("stepping_melt_phase"));
	/**
	 * Shows at most two decimals without trailing zeros in the description, so 68.0 prints as "68"
	 * and 0.125 prints as "0.12".
	 */
	private static final DecimalFormat format = new DecimalFormat("#.##");
	/**
	 * Floor applied inside the stage calculation, well above the 0.001 lower clip that the
	 * processor allows for temperatureStep.
	 */
	public static final double MIN_TEMPERATURE_STEP = 0.1;
	/**
	 * Serves both as the lower clip for hold time, ramp rate and step, and as the tolerance that
	 * lets the last step land on the final temperature.
	 */
	public static final double FINAL_TEMP_DELTA = 1e-3;
	private final Prop<Integer> cycleCount;
	
	@Override
	public Prop<Integer> cycleCount() 
	{
		return cycleCount;
	}

	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> effects) 
	{
		// Currently no updates to do
	}
	
	/**
	 * The source for the description
	 */
	private final ListCalculation<Changeable, String> descriptionCalc;
	
	/**
	 * Description of the temperature range and step of this Phase
	 */
	private final Prop<String> description;
	private final Prop<Boolean> locked;
	
	/**
	 * Convenience {@link PathStep} to {@link #initialTemperature()}
	 */
	public static final PathStep<SteppingMeltPhase, Double> toInitialTemperature = new PathStep<SteppingMeltPhase, Double>()
	{
		@Override
		public Prop<Double> transform(SteppingMeltPhase source)
		{
			return source.initialTemperature();
		}	
	};
	
	/**
	 * Convenience {@link PathStep} to {@link #finalTemperature()}
	 */
	public static final PathStep<SteppingMeltPhase, Double> toFinalTemperature = new PathStep<SteppingMeltPhase, Double>()
	{
		@Override
		public Prop<Double> transform(SteppingMeltPhase source)
		{
			return source.finalTemperature();
		}	
	};
	
	/**
	 * Convenience {@link PathStep} to {@link #temperatureStep()}
	 */
	public static final PathStep<SteppingMeltPhase, Double> toTemperatureStep = new PathStep<SteppingMeltPhase, Double>()
	{
		@Override
		public Prop<Double> transform(SteppingMeltPhase source)
		{
			return source.temperatureStep();
		}	
	};
	
	/**
	 * Convenience {@link PathStep} to {@link #rampRate()}
	 */
	public static final PathStep<SteppingMeltPhase, Double> toRampRate = new PathStep<SteppingMeltPhase, Double>()
	{
		@Override
		public Prop<Double> transform(SteppingMeltPhase source)
		{
			return source.rampRate();
		}	
	};
	
	/**
	 * Convenience {@link PathStep} to {@link #holdTime()}
	 */
	public static final PathStep<SteppingMeltPhase, Double> toHoldTime = new PathStep<SteppingMeltPhase, Double>()
	{
		@Override
		public Prop<Double> transform(SteppingMeltPhase source)
		{
			return source.holdTime();
		}	
	};
	
	/**
	 * Every processor rounds to three decimals first. Hold time, ramp rate and step then clip from
	 * below, so an input of 0.0004 rounds to 0.0 and is raised to 0.001.
	 */
	public SteppingMeltPhase()
	{	
		//Round and clip limits figures for temperatures and rate
		List<ValueProcessor<Double>> holdTimeProcessors = new ArrayList<ValueProcessor<Double>>();
		holdTimeProcessors.add(Values.round(3));
		holdTimeProcessors.add(Values.clipMoreThanOrEqual(FINAL_TEMP_DELTA));
		ValueProcessor<Double> holdProcessor = Values.composite(holdTimeProcessors);

		List<ValueProcessor<Double>> finalTempProcessors = new ArrayList<ValueProcessor<Double>>();
		finalTempProcessors.add(Values.round(3));
		ValueProcessor<Double> finalTempProcessor = Values.composite(finalTempProcessors);
		
		List<ValueProcessor<Double>> iniTempProcessors = new ArrayList<ValueProcessor<Double>>();
		iniTempProcessors.add(Values.round(3));
		ValueProcessor<Double> iniTempProcessor = Values.composite(iniTempProcessors);
		
		List<ValueProcessor<Double>> rampRateProcessors = new ArrayList<ValueProcessor<Double>>();
		rampRateProcessors.add(Values.round(3));
		rampRateProcessors.add(Values.clipMoreThanOrEqual(FINAL_TEMP_DELTA));
		ValueProcessor<Double> rampRateProcessor = Values.composite(rampRateProcessors);

		List<ValueProcessor<Double>> tempStepProcessors = new ArrayList<ValueProcessor<Double>>();
		tempStepProcessors.add(Values.round(3));
		tempStepProcessors.add(Values.clipMoreThanOrEqual(FINAL_TEMP_DELTA));
		ValueProcessor<Double> tempStepProcessor = Values.composite(tempStepProcessors);
		
		// Defaults give a 68 to 95 range in 0.3 steps at rate 3.0 with a 30 hold, which yields 91
		// stages.
		initialTemperature = create("initialTemperature", 68d, iniTempProcessor);
		finalTemperature = create("finalTemperature", 95d, finalTempProcessor);
		temperatureStep = create("temperatureStep", 0.3, tempStepProcessor);
		rampRate = create("rampRate", 3.0, rampRateProcessor);
		holdTime = create("holdTime", 30.0, holdProcessor);
		
		stageList = new CListCalculated<Stage>(new AllStagesCalculation());
		stages = createList(Stage.class, "stages", stageList);
		
		descriptionCalc = new ListCalculation<Changeable, String>() {
			@Override
			public String calculate(List<? extends Changeable> arg0) 
			{
		
				return format.format(initialTemperature.get()) + Messages.getString("description_degrees_celsius_to")
						+ format.format(finalTemperature.get()) + Messages.getString("description_degrees_celsius_with_steps_of")
						+ format.format(temperatureStep.get()) + Messages.getString("description_degrees_celsius");
			}
		};
		// Only these three props are listed as sources, matching the only values the text uses;
		// ramp rate and hold time do not affect it.
		description = listCalculated(String.class, "description", descriptionCalc, initialTemperature, finalTemperature,
				temperatureStep);
		
		//Editable lock flag, false by default
		locked = editable("locked", false);
		// Starts at zero and is hidden along with locked and description just below.
		cycleCount = create("cycleCount", 0);
		
		//These make other properties of this Phase not show up in the display
		locked.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		description.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
		cycleCount.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	}	
	
	@Override	
	public Prop<Boolean> locked() 
	{
		return locked;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norratro.pcr.profile.Phase#name()
	 */
	@Override
	public Prop<String> name()
	{
		return name;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norratro.pcr.profile.Phase#description()
	 */
	@Override
	public Prop<String> description() 
	{
		return this.description;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norratro.pcr.profile.Phase#stages()
	 */
	@Override
	public ListProp<Stage> stages() 
	{
		return this.stages;
	}
	
	/**
	 * Returns the name of this Phase
	 */
	@Override
	public String toString()
	{
		return name().get();
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norratro.pcr.profile.Phase#applySummary(com.norratro.pcr.device.DeviceSummary, com.norratro.pcr.device.DeviceRunSettings)
	 */
	@Override
	public void applySummary(DeviceSummary summary, DeviceRunSettings runSettings) 
	{
		//ramp rate must be in range.
		double min  = Math.min(summary.maximumHeatingRate().get(), summary.maximumCoolingRate().get());
		// Example: maximum heating 4.0 and maximum cooling 2.5 give min 2.5, so a rate of 3.0
		// exceeds 2.5001 and is lowered to 2.5. The 1e-4 margin leaves a rate already at the limit
		// untouched.
		if(rampRate.get().doubleValue() > min + 1e-4)
			rampRate.set(min);
	}

	/**
	 * Convenience {@link Prop}
	 */
	public Prop<Double> initialTemperature() 
	{
		return initialTemperature;
	}
	
	/**
	 * Convenience {@link Prop}
	 */
	public Prop<Double> finalTemperature() 
	{
		return finalTemperature;
	}
	
	/**
	 * Convenience {@link Prop}
	 */
	public Prop<Double> temperatureStep() 
	{
		return temperatureStep;
	}
	
	/**
	 * Convenience {@link Prop}
	 */
	public Prop<Double> rampRate() 
	{
		return rampRate;
	}
	
	/**
	 * Convenience {@link Prop}
	 */
	public Prop<Double> holdTime() 
	{
		return holdTime;
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.norratro.pcr.profile.Phase#phaseType()
	 */
	@Override
	public PhaseType phaseType() 
	{
		return PhaseType.MELT;
	}
	
	/**
	 * Used to calculate all the {@link Stage}s in this {@link SteppingMeltPhase}
	 */
	private class AllStagesCalculation implements Calculation<List<Stage>>	
	{
		/**
		 * The (unchanging) set of source props for the calculation
		 */
		private Set<Prop<?>> sourceProps;
		
		/**
		 * Lists exactly the five props that calculate reads. The set compares by identity and is
		 * wrapped unmodifiable, so getSources returns the same set on every call.
		 */
		public AllStagesCalculation()
		{
			Set<Prop<?>> sourceSet = new IdentityHashSet<Prop<?>>();
			sourceSet.add(initialTemperature);
			sourceSet.add(finalTemperature);
			sourceSet.add(temperatureStep);
			sourceSet.add(rampRate);
			sourceSet.add(holdTime);
			sourceProps = Collections.unmodifiableSet(sourceSet);
		}

		@Override
		public List<Stage> calculate() 
		{
			//Calculated values
			double temperatureStart = initialTemperature.get();
			double temperatureEnd = finalTemperature.get();
			double temperatureGap = temperatureStep.get();
			double rampRateValue = rampRate.get();
			double holdTimeValue = holdTime.get();
			
			//Swap start and end so the steps always go upwards
			if(temperatureEnd < temperatureStart)
			{
				// Reads the props again instead of swapping the locals. For example, initial 95
				// and final 68 become start 68 and end 95.
				temperatureEnd = initialTemperature.get();
				temperatureStart = finalTemperature.get();
			}
			
			// Keeps the loop below from producing thousands of stages; a stored step of 0.05 is
			// used as 0.1.
			if(temperatureGap < MIN_TEMPERATURE_STEP)
			{
				temperatureGap = MIN_TEMPERATURE_STEP;
			}
			// One request object is given to every stage built below.
			AcquisitionRequestDefault acquisitionReq = new AcquisitionRequestDefault(AcquisitionMode.NONE, AcquisitionMode.SINGLE);
			// One map instance is passed to every StageDefault, and each loop pass overwrites its
			// MELT_STEP_ACQUISITION entry with the current temperature.
			Map<String, String> annotate = new HashMap<String, String>();
			List<Stage> stageList = new LinkedList<Stage>();
			// Adds the step repeatedly, so floating-point error accumulates; the FINAL_TEMP_DELTA
			// margin keeps a last value such as 95.0000000001 inside the range. With 68 to 70 in
			// 0.3 steps, the stages are 68, 68.3 … 69.8, which is seven stages, and 70 itself is
			// skipped. Because start is at most end after the swap, at least one stage is always
			// made.
			for(double i=temperatureStart; i <= temperatureEnd + FINAL_TEMP_DELTA; i = i + temperatureGap)
			{
				// Stores the raw double text, which can carry the accumulated error, for example
				// "68.89999999999999".
				annotate.put(Stage.MELT_STEP_ACQUISITION, "" + i);
				Stage stage = new StageDefault(i, rampRateValue, holdTimeValue, acquisitionReq, annotate);
				stageList.add(stage);
			}
			return stageList;
		}
		
		@Override
		public Set<Prop<?>> getSources() 
		{
			return sourceProps;
		}
	}

	@Override
	public boolean assessesCompatibility() 
	{
		// Returns false, and assessCompatibility below always hands back a new empty list, so this
		// phase never reports problems.
		return false;
	}

	@Override
	public List<Problem> assessCompatibility(Phase other) 
	{
		//No problems are reported for this Phase
		return new LinkedList<Problem>();
	}
	
	/**
	 * A run-settings update leaves this phase's properties unchanged.
	 */
	@Override
	public void adaptForRunSettingsUpdate(DeviceRunSettingsUpdateResults runSettingsUpdate)
	{
		//There is nothing to do.
	}
}
