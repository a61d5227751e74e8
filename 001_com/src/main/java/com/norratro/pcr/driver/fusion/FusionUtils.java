/*
 * Fuses a list of projects into one FusionProject, keeping only projects whose run has finished
 * executing. It collects a readable reason for each project left out. The whole pass runs between
 * Props.acquire and Props.release, and the release happens in finally even if reading a project
 * throws.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.project.Project;

import java.util.LinkedList;
import java.util.List;

import org.tornetro.system.Props;

public class FusionUtils {

	public static class FusionProjectAndErrorMessage {
		private final FusionProject project;
		private final String errorMessage;

		public FusionProjectAndErrorMessage(FusionProject project, String errorMessage) {
			this.project = project;
			this.errorMessage = errorMessage;
		}

		public FusionProject getProject() {
			return project;
		}

		public String getErrorMessage() {
			return errorMessage;
		}
	}

	public static FusionProjectAndErrorMessage fuse(List<Project> projects) {
		Props.acquire();
		try {

			String errorMsg = "";
			String notes = "";

			// Starts empty; accepted projects are appended one by one.
			FusionProject fp = FusionProject.createFusionProject(new LinkedList<Project>());

			int i = 0;
			for (Project project : projects) {

				// Ignore any nulls ahead of time
				if (project == null) {
					continue;
				}

				if (project instanceof FusionProject) {
					errorMsg += "Project " + project.name().get()
							+ " was not included in the fused project, because it is itself a fused project.\n";
					continue;
				}

				Experiment experiment = project.experiment().get();
				Run run = experiment.run().get();

				if (run.state().get() == RunState.AFTER_EXECUTION) {
					fp.projects().get().add(project);
					// The heading number counts only accepted projects, so skipped ones leave no
					// gap; line breaks in the notes become <br> for the HTML text.
					notes += "<h1>" + (i + 1) + ". " + project.name().get() + "</h1><h3>"
							+ run.id().get() + "</h3>"
							+ project.notes().get().replaceAll("(\r\n|\n)", "<br>") + "<br><br>";
					// The notes now live in the fused project
					project.notes().set("");
					i++;
				} else {
					errorMsg += "Project " + project.name().get()
							+ " was not included in the fused project, because it has not been run yet.\n";
				}
			}

			fp.notes().set("<html>" + notes + "</html>");

			// With no accepted project, the result carries a null project and the message explains
			// why; otherwise errorMsg may still list skipped projects or be empty.
			if (fp.projects().get().size() == 0) {
				errorMsg += "Files could not be fused because none of the selected files was valid.";
				fp = null;
			}

			return new FusionProjectAndErrorMessage(fp, errorMsg);
		} finally {
			Props.release();
			System.gc();
		}
	}

}
