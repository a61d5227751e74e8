package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.project.Project;

import java.util.List;

import org.tornetro.collection.impl.CListDefault;

/**
 * Collection of projects for use in a FusionExperiment
 */
public class FusionProjectList extends CListDefault<Project> {
	
	/**
	 * Creates an empty list of projects
	 */
	public FusionProjectList()
	{
		super();
	}
	
	/**
	 * Creates an empty list of projects with the given initial capacity
	 * @param initialCapacity
	 */
	public FusionProjectList(int initialCapacity)
	{
		super(initialCapacity);
	}
	
	/**
	 * Creates a list of projects from the specified list
	 * @param c
	 */
	public FusionProjectList(List<Project> c)
	{
		super(c);
	}
	
	@Override
	public String toString()
	{
		// Only the size is shown, for example "fused list of 3 projects".
		return("fused list of " + this.size() + " projects");
		
	}
	
}
