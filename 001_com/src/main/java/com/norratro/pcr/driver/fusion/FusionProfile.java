/*
 * Presents several ordinary profiles as one Profile for fused data, pairing each profile with the
 * number of wells it covers through two parallel lists in the same order. Well lookups walk those
 * counts to find the owning profile. phases() and isConstantProfile() work on the set of distinct
 * profiles under ProfileComparator, so the fused profile acts as a single constant one only when
 * all entries compare equal. Summary and load-time updates are passed to every contained profile
 * under one Props acquisition.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.ProfileComparator;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.util.Source;

public class FusionProfile extends BeanDefault implements Profile
{

    /**
     * Parallel to nWellsUsedByProfile: entry i of each describes the same block of wells, in well
     * order.
     */
    Prop<CList<Profile>> profiles;
    Prop<CList<Integer>> nWellsUsedByProfile;
    
    public FusionProfile(List<Profile> theProfiles, List<Integer> theNumbersOfWells)
    {
        profiles = createList(Profile.class, "profiles", new CListDefault<Profile>(theProfiles));
        nWellsUsedByProfile = createList(Integer.class, "nWellsUsedByProfile", new CListDefault<Integer>(theNumbersOfWells));
        // Derived from profiles, e.g. three entries give "Fused profile (3 profiles)".
        description = calculated(String.class, "description", profiles).returning(new Source<String>()
        {
            @Override
            public String get()
            {
                return "Fused profile (" + profiles.get().size() + " profiles)";
            }
        });
    }

    public FusionProfile()
    {
        // Empty lists give a profile with no wells and no unique profiles.
        this(new LinkedList<Profile>(), new LinkedList<Integer>());
    }
    
    @Override
    public Prop<Boolean> locked()
    {
        return locked;
    }

    /**
     * Initialised with the field declarations, before the constructor body runs; starts out
     * locked.
     */
    private final Prop<Boolean> locked = editable("locked", true);

    private Prop<String> description;

    @Override
    public Prop<String> description()
    {
        return description;
    }

    @Override
    public boolean isConstantProfile()
    {
        // True only for exactly one distinct profile; an empty fused profile gives false.
        return getUniqueConstantProfiles().size() == 1;
    }

    @Override
    public Profile getProfileForWell(int wellIndex)
    {
        // Wells sit in consecutive blocks. Example: counts [8, 4] map wells 0 to 7 to the first
        // profile and 8 to 11 to the second, while 12 or any negative index reaches the exception.
        // The loop is driven by the count list, so both lists are expected to be the same length.
        Iterator<Profile> iterProfs = profiles.get().iterator();
        Iterator<Integer> iterNWells = nWellsUsedByProfile.get().iterator();
        
        int runningWellCount = 0;
        
        // Loop through and check..
        while(iterNWells.hasNext())
        {
            Profile currentProf = iterProfs.next();
            int currentNWells = iterNWells.next();
            
            if(wellIndex >= runningWellCount && wellIndex < runningWellCount + currentNWells)
            {
                return currentProf;
            }
            
            runningWellCount += currentNWells;
        }
        
        throw new ArrayIndexOutOfBoundsException("Invalid index : " + wellIndex);
    }

    @Override
    public Prop<CList<Phase>> phases()
    {
        // Phases exist only when every entry is the same profile; with mixed profiles or an empty
        // list this throws.
        Set<Profile> theProfiles = getUniqueConstantProfiles();
        
        if(theProfiles.size() == 1)
        {
            // All profiles are equivalent, so use the single unique one
            return theProfiles.iterator().next().phases();
        }
        
        throw new UnsupportedOperationException("Non-constant profiles do not provide phases");
    }

    @Override
    public void lock(boolean arg0)
    {
    }

    @Override
    public Set<Profile> getUniqueConstantProfiles()
    {
        // A new set on every call, ordered and de-duplicated by ProfileComparator.
        Set<Profile> uniqueProfiles = new TreeSet<Profile>(new ProfileComparator());
        uniqueProfiles.addAll(this.profiles.get());
        
        return uniqueProfiles;
    }

    @Override
    public void applySummary(DeviceSummary units, DeviceRunSettings usePostHeat)
    {
        // Acquired once around the whole loop and released in finally, even when one profile
        // throws.
        Props.acquire();
        try
        {
            for(Profile aProfile : profiles.get())
            {
                aProfile.applySummary(units, usePostHeat);
            }
        }
        finally
        {
            Props.release();
        }
    }

    @Override
    public void updateOnLoad(Set<ProjectUpdateEffect> updateEffects)
    {
        // The same bracket as applySummary, here around the load-time updates.
        Props.acquire();
        try
        {
            for(Profile aProfile : profiles.get())
            {
                aProfile.updateOnLoad(updateEffects);
            }
        }
        finally
        {
            Props.release();
        }
    }

    @Override
    public Double findFHATotalHoldTime()
    {
        return null;
    }

    @Override
    public void adaptForRunSettingsUpdate(DeviceRunSettingsUpdateResults updateResults)
    {
        // No actions for the time being...
    }

}
