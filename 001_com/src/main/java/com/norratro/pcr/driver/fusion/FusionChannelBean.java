/*
 * Wraps a channel bean from one run together with the projects whose runs report an equal channel.
 * FusionAcquisitions merges channels by adding to the live list returned from projects(). Equality
 * and hash code depend only on the wrapped channel, so two wrappers with equal channels match
 * whatever their project lists hold.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.project.Project;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.bean.Bean;
import org.tornetro.bean.impl.BeanDefault;

/**
 *
 * A bean describing a channel within a run and the projects that share it
 */
public class FusionChannelBean extends BeanDefault
{
    private List<Project> projects;
    private Bean channelWithinRun;

    @Override
    public boolean equals(Object obj) {
        if(obj instanceof FusionChannelBean)
        {
            return channelWithinRun.equals(((FusionChannelBean)obj).channelWithinRun);
        }
        // Compared with something that is not a wrapper, the wrapped channel is compared with that
        // object directly.
        return channelWithinRun.equals(obj);
    }

    @Override
    public int hashCode() {
        return channelWithinRun.hashCode();
    }

    public FusionChannelBean(Project project, Bean channel) {
        this.channelWithinRun = channel;
        List<Project> projectList = new ArrayList<>();
        projectList.add(project);
        this.projects = projectList;
    }

    public List<Project> projects() {
        return projects;
    }

    public Bean channelWithinRun() {
        return channelWithinRun;
    }

    public String toString()
    {
        // The channel text is followed by each project's associated file name, and each name is
        // followed by " and ".
        String result = channelWithinRun.toString() + " in ";

        for(Project project : projects())
        {
            result += project.associatedFileName().get() + " and ";
        }

        return result;
    }
}
