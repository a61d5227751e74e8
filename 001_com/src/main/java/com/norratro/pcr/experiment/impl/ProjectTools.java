package com.norratro.pcr.experiment.impl;

import com.norratro.pcr.driver.Driver;
import com.norratro.pcr.driver.ProjectDriver;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.impl.ProjectDefault;

/**
 * Provides default implementations of createProject().
 */
public class ProjectTools
{
    /**
     * Calls {@link ProjectDriver#createProject()} if driver is a {@link ProjectDriver},
     * otherwise creates a ProjectDefault using an experiment with a new run from the driver.
     * 
     * @param driver the driver to use to create the project
     */
    public static Project createProject(Driver driver)
    {
        // ProjectDriver implementations make their own projects; any other driver gets a default
        // project around a new run.
        if (driver instanceof ProjectDriver)
        {
            return ((ProjectDriver)driver).createProject();
        } else
        {
            return new ProjectDefault(ExperimentDefault.create(driver.createRun()));
        }
    }
}
