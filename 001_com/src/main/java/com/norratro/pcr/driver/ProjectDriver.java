package com.norratro.pcr.driver;

import com.norratro.pcr.project.Project;

/**
 * Extension of {@link Driver} to use for PCR projects
 */
public interface ProjectDriver extends Driver
{
    /**
     * Create a project, which will be appropriately set up to execute
     * on this instrument type.
     */
    public Project createProject();
}
