package com.norratro.pcr.profile.impl;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.Stage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.ListProp;
import org.tornetro.system.Props;
import org.tornetro.util.Source;

/**
 * Default implementation of Profile.
 */
public class ProfileDefault
extends ConstantProfile
implements Profile
{	
	/**
	 * @see #phases()
	 */
	private final ListProp<Phase> phases;
	
	/**
	 * @see #locked()
	 */
	private final Prop<Boolean> locked;
	
	/**
	 * @see #description()
	 */
	private final Prop<String> description;
	
	/**
	 * Create with initial values.
	 */
	public ProfileDefault()
	{
		phases = editableList(Phase.class, "phases");
		locked = editable("locked", false);
		// Recalculated whenever the phases list changes, giving phase names joined by ", ", for
		// example "Melt, Lid Open Phase". No phases gives an empty string.
		description = calculated(String.class, "description", phases).returning(new Source<String>()
		{
			@Override
			public String get()
			{
				StringBuilder sb = new StringBuilder();
				boolean first = true;
				for (Phase p: phases().get())
				{
					sb.append((first ? "" : ", ") + p.name().get());
					first = false;
				}
				return sb.toString();
			}
		});
	}

	/**
	 * @see com.norratro.pcr.profile.Profile#description()
	 */
	@Override
	public Prop<String> description()
	{	
		return description;
	}

	/**
	 * @see Profile#lock(boolean)
	 */
	@Override
	public void lock(boolean lock)
	{
		// Holds the props lock across the whole loop, so the profile and all its phases change
		// together.
		Props.acquire();
		try
		{
			locked().set(lock);
			for (Phase p: phases().get())
			{
				p.locked().set(lock);
			}
		}
		finally
		{
			Props.release();
		}
	}

	/**
	 * @see com.norratro.pcr.profile.Profile#locked()
	 */
	@Override
	public Prop<Boolean> locked()
	{
		return locked;
	}
	
	/**
	 * @see com.norratro.pcr.profile.Profile#phases()
	 */
	@Override
	public ListProp<Phase> phases()
	{
		return phases;
	}
	
	/**
	 * @param profile Profile to query
	 * @return Count of total stages in the profile.
	 */
	public static int countStages(Profile profile)
	{
		Props.acquire();
		try
		{
			int stageCount = 0;
			for (Phase p: profile.phases().get())
			{
				stageCount += p.stages().get().size();
			}
			return stageCount;
		}
		finally
		{
			Props.release();
		}
	}
	
	/**
	 * @param profile Profile to query
	 * @return Shortest hold time of the stages annotated for cycling acquisition,
	 *         or null if there are none.
	 */
	public static Double findFHATotalHoldTime(Profile profile)
	{
	  Props.acquire();
    Double shortestHoldTimeFound = null;
	  try
	  {
	    Iterator<Phase> phases = profile.phases().get().iterator();
      while (phases.hasNext())
      {
        Iterator<Stage> stages = phases.next().stages().get().iterator();
        while (stages.hasNext())
        {
          Stage stage = stages.next();
          // Casts the annotations to a CMap; the key check matches any stage carrying the key,
          // whatever its value.
          if (((CMap<String, String>) stage.annotations().get())
              .containsKey("CYCLING_ACQUISITION"))
          {
            // Keeps the minimum hold across all phases. Stages held 30 s and 15 s give 15.0, and
            // no matching stage gives null.
            double holdTime = (Double) stage.hold().get();
            if (shortestHoldTimeFound == null 
                || holdTime < shortestHoldTimeFound)
            {
              shortestHoldTimeFound = holdTime;
            }
          }
        }
      }
	  } 
    finally
    {
      Props.release();
    }
    return shortestHoldTimeFound;
	}
	
	@Override
	public Double findFHATotalHoldTime()
	{
	  return findFHATotalHoldTime(this);
	}
	
	/**
	 * Description of profile is just a list of phase names
	 */
	@Override
	public String toString()
	{
		return (String) description().get();
	}
	
	/**
	 * Applies the summary to each phase.
	 */
  @Override
	public void applySummary(DeviceSummary deviceSummary, 
      DeviceRunSettings deviceRunSettings)
	{
		Props.acquire();
		try
		{
			for (Phase p: phases.get())
			{
			  p.applySummary(deviceSummary, deviceRunSettings);
			}
		}
		finally
		{
			Props.release();
		}
	}
  
  /**
	 * @see com.norratro.pcr.profile.Profile#updateOnLoad(java.util.Set)
	 */
	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> effects)
	{
		// Make a copy of the phases, so other phases loading doesn't cause problems
		List<Phase> copy = new ArrayList<Phase>(phases().get());
		
		// Update
		for (Phase phase: copy)
		{
			phase.updateOnLoad(effects);
		}
	}

  /**
   * Passes the results on to each phase.
   */
  @Override
  public void adaptForRunSettingsUpdate(
      DeviceRunSettingsUpdateResults results)
  {
    Props.acquire();
    try
    {
      for(Phase p : phases.get())
      {
        p.adaptForRunSettingsUpdate(results);
      }
    }
    finally
    {
      Props.release();
    }
    
  }
}
