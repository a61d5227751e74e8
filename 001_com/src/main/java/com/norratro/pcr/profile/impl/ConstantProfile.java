/*
 * Base for profiles that are the same in every well: it reports itself as constant, returns itself
 * for any well number, and gives a new one-element set holding only itself as its unique constant
 * profiles.
 */
package com.norratro.pcr.profile.impl;

import com.norratro.pcr.profile.Profile;

import java.util.HashSet;
import java.util.Set;

import org.tornetro.bean.impl.BeanDefault;

public abstract class ConstantProfile extends BeanDefault implements Profile
{

    @Override
    public final boolean isConstantProfile()
    {
        return true;
    }

    @Override
    public final Set<Profile> getUniqueConstantProfiles()
    {
        Set<Profile> uniqueProfiles = new HashSet<Profile>();
        uniqueProfiles.add(this);
        return uniqueProfiles;
    }
    
    @Override
    public final Profile getProfileForWell(int wellNumber)
    {
        return this;
    }

}
