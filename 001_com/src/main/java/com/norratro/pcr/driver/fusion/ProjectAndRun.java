/*
 * Holds a project together with a run as one value; both are fixed at construction and only read
 * afterwards.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.project.Project;

public class ProjectAndRun
{
	private Project project;
	private Run run;
	public ProjectAndRun(Project project, Run run)
	{
		this.project = project;
		this.run = run;
	}
	public Project getProject()
	{
		return project;
	}
	public Run getRun()
	{
		return run;
	}
}
