/*
 * A ProjectFilter whose objectToProject returns null for every project and whose useIndex returns
 * true.
 */
package com.norratro.pcr.view.project;

import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.ProjectFilter;

public class PTFProjectFilter implements ProjectFilter {

	@Override
	public String objectToProject(Project saved) {
		return null;
	}

	@Override
	public boolean useIndex() {
		return true;
	}

}
