package com.norratro.pcr.profile;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.DeviceSummary;

import java.util.Collections;
import java.util.LinkedList;
import java.util.Set;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.info.Described;
import org.tornetro.view.info.Lockable;

/**
 * A thermal program -- the series of temperature stages the hardware will go
 * through.
 * 
 */
public interface Profile extends Bean, Lockable, Described
{
	/**
	 * Returns true if and only if the temperature profiles of all wells is constant
	 * @return true if all the temperatures are constant
	 */
	public boolean isConstantProfile();

	/**
	 * Compile a set of all unique, individual constant {@link Profile}s in this
	 * {@link Profile}.
	 * 
	 * @return Set of all unique {@link Profile}s in this {@link Profile}
	 */
	public Set<Profile> getUniqueConstantProfiles();

	/**
	 * For multiprofiles, returns the single-well profile for a given well. For
	 * single well profiles, simply returns <b>this</b>.
	 * 
	 * @param well
	 *            the well number for which to get the profile
	 * @return Profile
	 */
	public Profile getProfileForWell(int well);

	/**
	 * Gets property describing the phases that make up this profile
	 * 
	 * @return property describing phases
	 */
	public Prop<CList<Phase>> phases();

	/**
	 * Path step taking a profile to the phases data item
	 */
	public static PathStep<Profile, CList<Phase>> toPhases = new PathStep<Profile, CList<Phase>>()
	{
		// Returns the live phases property, whatever kind of profile is passed.
		@Override
		public Prop<CList<Phase>> transform(Profile s)
		{
			return s.phases();
		}
	};

	/**
	 * A version of toPhases that will return an empty list for a multiprofile
	 * otherwise the normal list of phases
	 */
	public static PathStep<Profile, CList<Phase>> toPhasesSafe = new PathStep<Profile, CList<Phase>>()
	{
		// One shared, unmodifiable empty list serves every non-constant profile, so callers cannot
		// add phases through it.
		final Prop<CList<Phase>> emptyListProp = Props
				.createList(Phase.class, "emptyListProp", new CListDefault<Phase>(Collections.unmodifiableList(
						new LinkedList<Phase>())));

		@Override
		public Prop<CList<Phase>> transform(Profile s)
		{
			// A multiprofile's own phase list does not describe each well, so only constant
			// profiles expose their phases here.
			if (s.isConstantProfile())
			{
				return s.phases();
			} else
			{
				return emptyListProp;
			}
		}
	};

	public void lock(boolean locked);

	/**
	 * Applies key hardware parameters from the summary to this profile.
	 * 
	 * @param r result of last hardware scan.
	 * @param reference run settings of the device.
	 */
	public void applySummary(DeviceSummary r, DeviceRunSettings reference);

	public void updateOnLoad(Set<ProjectUpdateEffect> effects);

	/**
	 * Calculates and sums the total time for all FHA holds for all wells.
	 * 
	 * @return Sum of times in seconds, or null.
	 */
	public Double findFHATotalHoldTime();

	/**
	 * Adapt the profile dependent on updates to the {@link DeviceRunSettings}.
	 * 
	 * @param updateRunSettingsResults The result of the run settings update
	 */
	public void adaptForRunSettingsUpdate(DeviceRunSettingsUpdateResults updateRunSettingsResults);
}
