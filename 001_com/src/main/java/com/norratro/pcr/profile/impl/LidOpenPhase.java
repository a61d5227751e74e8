package com.norratro.pcr.profile.impl;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.acquisition.impl.AcquisitionRequestDefault;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.profile.GeneralPurposeAction;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.PhaseType;
import com.norratro.pcr.profile.Stage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.impl.CListCalculated;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;

/**
 * A phase to operate the lid lock during a PCR cycle.
 */
public class LidOpenPhase 
extends BeanDefault 
implements Phase
{
	
	/**
	 * {@link PropName} for {@link #name()}
	 */
	public static final PropName<String> NAME = PropName.create(String.class, "name");
	
	/**
	 * @see #name()
	 */
	private Prop<String> name = editable("name", "Lid Open Phase");
	
	/**
	 * @see #locked()
	 */
	private final Prop<Boolean> locked = editable("locked", false);
	
	/**
	 * Ramp rate used for every stage.
	 */
	private final Prop<Double> rate = editable("rate", 2.0);
	
	/**
	 * Temperature held by every stage.
	 */
	private final Prop<Double> temperature = editable("temperature", 60.0);
	
	/**
	 * Hold time of the lid unlock standby stage.
	 */
	private final Prop<Double> lidUnlockHold = ranged("lidUnlockHold", 5.0, 1.0, 3600.0);
	
	/**
	 * Hold time of the lid lock stage.
	 */
	private final Prop<Double> lidArmedHold = ranged("lidArmedHold", 5.0, 0.01, 3600.0);
	
	/**
	 * Hold time of the stage waiting for the lid to close.
	 */
	private final Prop<Double> lidWaitForClosedHold = ranged("lidWaitForClosedHold", 60.0, 0.01, 3600.0);
	
	/**
	 * Hold time of the stage returning to run temperature.
	 */
	private final Prop<Double> lidReheatHold = ranged("lidReheatHold", 10.0, 0.01, 3600.0);
	
	/**
	 * @see #description()
	 */
	private final Prop<String> description = create("description", "Open lid");
	
	/**
	 * @see #cycleCount()
	 */
	private final Prop<Integer> cycleCount = ranged("cycleCount", 1, 1, 1000);

	/**
	 * @return {@link Prop} for number of times the cycle will be repeated.
	 */
	@Override
	public Prop<Integer> cycleCount()
	{
		return cycleCount;
	}

	/**
	 * @see #stages()
	 */
	private CListCalculated<Stage> stageList = new CListCalculated<Stage>(new LidOpenStagesCalculation());
	
	/**
	 * @see #stages()
	 */
	private ListProp<Stage> stages = createList(Stage.class, "stages", stageList);
	
	/**
	 * Create with initial values.
	 */
	public LidOpenPhase()
	{
		// Hides name, locked and description from the generated bean view, so the editor shows
		// only rate, temperature, hold times and cycle count.
		name.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");	
		locked.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");	
		description.features().putMetadata("org.tornetro.view.bean.impl.NO_DISPLAY");
	}

	@Override
	public void applySummary(DeviceSummary summary, DeviceRunSettings settings)
	{
    double maxHeatingRate = summary.maximumHeatingRate().get();
    double maxCoolingRate = summary.maximumCoolingRate().get();
    // One rate serves every stage, and the stages may either heat or cool, so it is capped at the
    // smaller of the two device maxima.
    double maxRate = Math.min(maxHeatingRate, maxCoolingRate);
    // The 0.0001 tolerance stops a rate that equals the limit up to rounding from being rewritten;
    // a rate of 2.0 on a device with heating 3.0 and cooling 2.5 is left alone.
    if (rate.get() > (maxRate + 0.0001)) {
      rate.set(maxRate);
    }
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
	 * @see com.norratro.pcr.profile.Phase#stages()
	 */
	@Override
	public ListProp<Stage> stages()
	{
		return stages;
	}
	
	/**
	 * Builds the stage list as one 1 s lead-in stage followed by four lid stages per cycle, all at
	 * the same temperature and rate; cycleCount 3 gives 1 + 12 = 13 stages.
	 */
	private class LidOpenStagesCalculation implements Calculation<List<Stage>>
	{
		/**
		 * {@link Prop}s which are used during calculation.
		 */
		private Set<Prop<?>> sourceProps;

		/**
		 * Create.
		 */
		public LidOpenStagesCalculation()
		{
			// Every prop read in calculate must be listed here, or the stage list will not be
			// recalculated when it changes.
			Set<Prop<?>> sources = new IdentityHashSet<Prop<?>>();
			sources.add(rate);
			sources.add(temperature);
			sources.add(lidUnlockHold);
			sources.add(lidArmedHold);
      sources.add(lidWaitForClosedHold);
      sources.add(lidReheatHold);
			sources.add(cycleCount);
			sourceProps = Collections.unmodifiableSet(sources);
		}
		
		@Override
		public List<Stage> calculate()
		{
			// The capacity of 1 is only a starting size; the list grows to 1 + 4 * cycleCount.
			List<Stage> result = new ArrayList<Stage>(1);
			double srcTline = temperature.get();
			double srcRline = rate.get();
			AcquisitionRequestDefault srcSample = new AcquisitionRequestDefault();
			// The lead-in stage has a fixed 1 s hold and an empty annotation map, so it triggers
			// no lid action.
			double holdTime = 1.000000;
			result.add(new StageDefault(srcTline, srcRline, holdTime, srcSample,
			    new HashMap<String, String>()));
			holdTime = lidUnlockHold.get();
			// Each cycle keeps the order unlock standby, lock, wait for closed, return to run
			// temperature.
			for (int i = 0; i < cycleCount().get(); i++) {
        result.add(new StageDefault(srcTline, srcRline, minHold(holdTime), srcSample, 
            GeneralPurposeAction.LID_UNLOCK_STANDBY.annotation()));
        result.add(new StageDefault(srcTline, srcRline, minHold(lidArmedHold.get()), srcSample, 
            GeneralPurposeAction.LID_LOCK.annotation()));
        result.add(new StageDefault(srcTline, srcRline, minHold(lidWaitForClosedHold.get()), srcSample,
            GeneralPurposeAction.LID_CLOSED_ENDS_HOLD.annotation()));
        result.add(new StageDefault(srcTline, srcRline, minHold(lidReheatHold.get()), srcSample,
            GeneralPurposeAction.LID_RUN_TEMPERATURE.annotation()));
      }
			return result;
		}
		
		@Override
		public Set<Prop<?>> getSources()
		{
			return sourceProps;
		}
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

	
	/**
	 * @see com.norratro.pcr.profile.Phase#updateOnLoad(Set)
	 */
	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> effects)
	{
		// Nothing
	}
	
	/**
	 * @param current Current value.
	 * @return <code>current</code> if it is above the standard minimum, or the minimum.
	 */
	private static double minHold(double current)
	{
		// Floors every lid stage hold at 0.01 s, so a zero or negative hold never reaches a stage.
		return Math.max(0.01, current);
	}

  /**
   * @see com.norratro.pcr.profile.Phase#phaseType()
   */
  @Override
  public PhaseType phaseType()
  {
    return PhaseType.SPECIAL;
  }

  @Override
  public boolean assessesCompatibility()
  {
    return false;
  }

  @Override
  public List<Problem> assessCompatibility(Phase otherPhase)
  {
    List<Problem> problems = new LinkedList<>();
    return problems;
  }

  @Override
  public void adaptForRunSettingsUpdate(DeviceRunSettingsUpdateResults results)
  {
    //nothing to change
  }

}
