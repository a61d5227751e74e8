/*
 * Models a melt-curve phase as two editable thermal stages, initial and final, from which the
 * stage list and the description are both derived. A calculated list turns the two stages into a
 * pre-melt hold and a melt stage that asks for continuous acquisition. applySummary clamps both
 * stages to device limits and picks a heating or cooling cap for the final rate from the direction
 * of the melt. assessCompatibility compares this phase with another phase and returns warnings,
 * never errors.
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
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.ListCalculation;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.ListProp;
import org.tornetro.transformer.PathStep;
import org.tornetro.util.GeneralUtils;

/**
 * Phase to perform a melt curve acquisition.
 */
public class MeltPhase
extends BeanDefault
implements Phase
{
	
	/**
	 * {@link PropName} for {@link #name()}
	 */
	public static final PropName<String> NAME = PropName.create(String.class, "name");
	
	/**
	 * @see #initialStage()
	 */
	private Prop<ThermalStage> initialStage = editable(ThermalStage.class, "initialStage",
	    PCR.thermalStage(false, 60.000000, 3.000000, 20.000000));
	
	/**
	 * @see #finalStage()
	 */
	private Prop<ThermalStage> finalStage = editable(ThermalStage.class, "finalStage",
      PCR.thermalStage(false, 95.000000, 1.000000, 20.000000));

	/**
	 * @see #name()
	 */
	private Prop<String> name = editable("name", Messages.getString("melt_phase"));
	
	/**
	 * @see #stages()
	 */
	private CListCalculated<Stage> stageList = new CListCalculated<Stage>(new MeltStagesCalculation());
	
	/**
	 * @see #stages()
	 */
	private ListProp<Stage> stages = createList(Stage.class, "stages", stageList);
	
	/**
	 * Simple {@link ListCalculation} for {@link #description()}
	 */
	ListCalculation<Changeable, String> descriptionCalc = new ListCalculation<Changeable, String>()
	{
		
		@Override
		public String calculate(List<? extends Changeable> sources)
		{			
			// The text joins the initial temperature, the final temperature and the final stage's
			// rate with localized fragments; the rate comes from the final stage because that
			// stage carries the ramp of the melt.
			return GeneralUtils.twoDP(initialStage().get().temperature().get()) + Messages.getString("description_degrees_celsius_to") + 
				GeneralUtils.twoDP(finalStage().get().temperature().get()) + Messages.getString("description_degrees_celsius_at") + 
				GeneralUtils.threeDP(finalStage().get().rate().get()) + Messages.getString("description_degrees_celsius_per_second");
		}
	};
	
	/**
	 * @see #description()
	 */
	private Prop<String> description = listCalculated(String.class, "description", descriptionCalc, initialStage, finalStage);

	/**
	 * @see #locked()
	 */
	private final Prop<Boolean> locked = editable("locked", false);
	
	/**
	 * @see #cycleCount()
	 */
	private final Prop<Integer> cycleCount = create("cycleCount", 0);
	
	/**
	 * {@link PathStep} to transform this into its initial stage.
	 */
	public static final PathStep<MeltPhase, ThermalStage> toInitialStage = new PathStep<MeltPhase, ThermalStage>()
	{
		// Shared stateless step that maps a given phase to its initial-stage Prop, not to the
		// stage value itself.
		@Override
		public Prop<ThermalStage> transform(MeltPhase dest)
		{
			return dest.initialStage();
		}
	};
	
	/**
   * {@link PathStep} to transform this into its final stage.
   */
  public static final PathStep<MeltPhase, ThermalStage> toFinalStage = new PathStep<MeltPhase, ThermalStage>()
  {
    // Same as toInitialStage, but maps to the final-stage Prop.
    @Override
    public Prop<ThermalStage> transform(MeltPhase dest)
    {
      return dest.finalStage();
    }
  };

	/**
	 * @see com.norratro.pcr.profile.Phase#cycleCount()
	 */
	@Override
	public Prop<Integer> cycleCount()
	{
		// Starts at 0, and the stage calculation never reads it, so it does not repeat any stages.
		return cycleCount;
	}
	
	/**
	 * Create with initial values.
	 */
	public MeltPhase()
	{
	}
	
	/**
	 * Each stage is replaced by the result of PCR.updateThermalStage, which receives the shared
	 * effects set; the false flag matches the one used to build the default stages.
	 */
	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> effects)
	{
		// Update both stages
		initialStage.set(PCR.updateThermalStage(initialStage.get(), false, effects));
		// Setting the final stage after the initial one keeps both props pointing at updated stage
		// objects before anything reads them again.
		finalStage.set(PCR.updateThermalStage(finalStage.get(), false, effects));
	}
	
	/**
	 * @see com.norratro.pcr.profile.Phase#locked()
	 */
	@Override
	public Prop<Boolean> locked()
	{
		return locked;
	}
	
	/**
	 * @return {@link Prop} for initial {@link ThermalStage} of the melt.
	 */
	public Prop<ThermalStage> initialStage()
	{
		return initialStage;
	}
	
	/**
	 * @return {@link Prop} for final {@link ThermalStage} of the melt.
	 */
	public Prop<ThermalStage> finalStage()
	{
		return finalStage;
	}
	
	/**
	 * Only the two stage props are listed as sources, so changes to the name, lock or cycle count
	 * play no part in this calculation.
	 */
	private class MeltStagesCalculation implements Calculation<List<Stage>>
	{
		/**
		 * {@link Prop}s which are used during calculation.
		 */
		private Set<Prop<?>> sourceProps;

		/**
		 * Create.
		 */
		public MeltStagesCalculation()
		{
			// An identity set compares props by reference, so two distinct props never merge even
			// if they compare equal.
			Set<Prop<?>> sources = new IdentityHashSet<Prop<?>>();
			sources.add(initialStage);
			sources.add(finalStage);
			// Wrapping the set stops callers of getSources from adding or removing sources.
			sourceProps = Collections.unmodifiableSet(sources);
		}
		
		/**
		 * Always returns exactly two stages: the hold at the initial stage, then the melt toward
		 * the final stage.
		 */
		@Override
		public List<Stage> calculate()
		{
		  // Annotations for the pre-melt hold
		  Map<String, String> preMeltAnnotations = new HashMap<String, String>();
      // Marks the first stage as the hold before the melt; it gets a default acquisition request.
      preMeltAnnotations.put("PRE_MELT_HOLD", "TRUE");
      
		  List<Stage> result = new ArrayList<Stage>(2);
			result.add(new StageDefault(initialStage.get(), new AcquisitionRequestDefault(), preMeltAnnotations));

			// Annotations for the melt acquisition stage
			Map<String, String> meltAnnotations = new HashMap<String, String>();
			// Marks the second stage as the one whose acquisitions form the melt curve.
			meltAnnotations.put("MELT_ACQUISITIONS", "TRUE");
			
			// Built from the final stage, so its temperature is the end point and its rate is the
			// melt ramp; the two modes passed are CONTINUOUS and NONE.
			result.add(new StageDefault(finalStage.get(), 
			    new AcquisitionRequestDefault(AcquisitionMode.CONTINUOUS, AcquisitionMode.NONE),
			    meltAnnotations));
			return result;
		}

		@Override
		public Set<Prop<?>> getSources()
		{
			return sourceProps;
		}
	}

	/**
	 * @see com.norratro.pcr.profile.Phase#stages()
	 */
	@Override
	public ListProp<Stage> stages()
	{
		return stages;
	}
	
	/**
	 * @see com.norratro.pcr.profile.Profiled#name()
	 */
	@Override
	public Prop<String> name()
	{
		return name;
	}
	

	/**
	 * @see com.norratro.pcr.profile.Phase#description()
	 */
	@Override
	public Prop<String> description()
	{
		return description;
	}

	@Override
	public String toString()
	{
		return name().get();
	}

	@Override
	public void applySummary(DeviceSummary summary, DeviceRunSettings runSettings)
	{
    double maxHeatingRate = summary.maximumHeatingRate().get();
    double maxCoolingRate = summary.maximumCoolingRate().get();
    ThermalStage ts = initialStage.get();
    ThermalStage fs = finalStage.get();

    // Hold time and temperature of both stages are limited by the device summary before any rate
    // is checked.
    ProfileUtils.restrictHoldTimeAndTemperature(false, ts, summary);
    ProfileUtils.restrictHoldTimeAndTemperature(false, fs, summary);

    // melt has fixed rate between initial and final temperatures; we have no
    // ramp rate middle stage.

    // we need to now use heating or cooling based on the transition
    // cap the initial stage rate at the maximum cooling rate
    if (ts.rate().get() > (maxCoolingRate + 0.0001)) {
      // The 0.0001 margin keeps a rate that equals the maximum within rounding unchanged; for
      // example, with a 3.0 maximum cooling rate, 3.00005 stays and 3.5 becomes 3.0.
      ts.rate().set(maxCoolingRate);
    }
    double initialTemp = ts.temperature().get();
    double finalTemp = fs.temperature().get();
    double finalTempRate = fs.rate().get();
    // if the final temperature is greater than initial, then we will use heating rate
    if (finalTemp > initialTemp) {
      // Example: initial 60 and final 95 take this branch, so a final rate of 1.0 stays unless the
      // maximum heating rate is below 1.0.
      if (finalTempRate > (maxHeatingRate + 0.0001)) {
        fs.rate().set(maxHeatingRate);
      }
    }
    // otherwise cooling rate
    else {
      // Equal temperatures also land here, so a flat melt is capped by the cooling rate.
      if (finalTempRate > (maxCoolingRate + 0.0001)) {
        fs.rate().set(maxCoolingRate);
      }
    }
	}

  @Override
  public PhaseType phaseType()
  {
    // Identifies this as a melt phase, unlike the special type of the lid phase.
    return PhaseType.MELT;
  }

  @Override
  public boolean assessesCompatibility()
  {
    // Returning true tells callers that assessCompatibility produces meaningful results for this
    // phase.
    return true;
  }

  @Override
  public List<Problem> assessCompatibility(Phase otherPhase)
  {
    // An empty list means the two phases are compatible.
    List<Problem> problems = new LinkedList<>();

    if (otherPhase instanceof MeltPhase) {
      MeltPhase om = (MeltPhase) otherPhase;

      // Boxed Double equals is exact, so 60.0 against 60.001 still gives a warning.
      if (!(om.initialStage().get().temperature().get().equals(initialStage().get().temperature()
          .get()))) {
        problems.add(new ProblemDefault(Messages
            .getString("compatibility_different_initial_temperature_message"), Messages
            .getString("melt_phase"), Problem.ProblemSeverity.WARNING));
      }

      // The final temperatures are checked separately, so two differing melts can yield two
      // warnings.
      if (!(om.finalStage().get().temperature().get().equals(finalStage().get().temperature()
          .get()))) {
        problems.add(new ProblemDefault(Messages
            .getString("compatibility_different_final_temperature_message"), Messages
            .getString("melt_phase"), Problem.ProblemSeverity.WARNING));
      }

    } else {
      // Any phase that is not a MeltPhase, including null, fails instanceof and gives this single
      // warning.
      problems.add(new ProblemDefault(Messages
          .getString("compatibility_incompatible_phase_class_message"), Messages
          .getString("melt_phase"), Problem.ProblemSeverity.WARNING));
    }

    return problems;
  }

  /**
   * Melt stages need no change after the run settings are updated.
   */
  @Override
  public void adaptForRunSettingsUpdate(DeviceRunSettingsUpdateResults results)
  {
    //nothing to change
  }

}
