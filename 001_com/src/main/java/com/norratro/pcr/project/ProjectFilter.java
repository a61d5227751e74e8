package com.norratro.pcr.project;

/** Filters projects, which may be useful when loading */
public interface ProjectFilter {

    /**
     * Returns null to accept the project, or otherwise a message explaining the rejection.
     */
    public String objectToProject(Project object);
    
    /** Whether the file should be read using its index. */
    public boolean useIndex();
    
}
