package com.norratro.pcr.workspace;

import com.norratro.pcr.project.Project;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;

/**
 * All content of one workspace in the program.
 * 
 */
public interface Workspace extends Bean {

	/**
	 * Convenience reusable {@link PathStep} from {@link Workspace} to
	 * its {@link #projects()}
	 */
	public static final PathStep<Workspace, CList<Project>> toProjects = new PathStep<Workspace, CList<Project>>() {
		// Shared stateless instance; it just follows the workspace to its projects prop.
		@Override
		public Prop<CList<Project>> transform(Workspace t) {
			return t.projects();
		}
	};
	
	/**
	 * List of open projects
	 */
	public Prop<CList<Project>> projects();
	
}
