/*
 * Immutable snapshot of analysis progress: the current task's position among nTasks, the progress
 * within that task and its name, all set once in the constructor and exposed through getters with
 * no setters.
 */
package com.norratro.pcr.analysis;

import org.tornetro.properties.change.Immutable;

public class DetailedProgress implements Immutable
{

	private int nthTask;
	private int nTasks;
	private double progressOnTask;
	private String taskName;

	public DetailedProgress(int nthTask, int nTasks, double progressOnTask, String taskName)
	{
		super();
		this.nthTask = nthTask;
		this.nTasks = nTasks;
		this.progressOnTask = progressOnTask;
		this.taskName = taskName;
	}

	public int nthTask()
	{
		return nthTask;
	}

	public int nTasks()
	{
		return nTasks;
	}

	public double progressOnTask()
	{
		return progressOnTask;
	}

	public String taskName()
	{
		return taskName;
	}
	
}
