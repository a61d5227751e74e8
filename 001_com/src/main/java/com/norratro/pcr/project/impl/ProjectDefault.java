/*
 * Provides the default bean-backed Project. Each piece of state is a property registered with
 * BeanDefault under a string name through editable, editableList or create. The constructor builds
 * two report-settings executors, one from the report settings together with the analyses list and
 * one from the report settings alone. File association stores the path and the name together, and
 * toString builds a label from the file name or from the run's auto-save data.
 */
package com.norratro.pcr.project.impl;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.device.DeviceRunSettingsUpdateResults;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.report.ReportSettings;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.view.impl.DateTimeRenderer;

/** Default Project implementation */
public class ProjectDefault extends BeanDefault implements Project {

	/**
	 * Set to the moment the object is constructed.
	 */
	private final Prop<DateTime> creationTime = editable("creationTime", new DateTime());
    
    @Override
	public Prop<DateTime> creationTime() {
		return creationTime;
	}

    private final Prop<String> name;
    private final Prop<String> notes;
    private final Prop<Experiment> experiment;
    private final Prop<CList<Analysis>> analyses;
	private final Prop<String> associatedFileName;
	private final Prop<String> associatedFilePath;
	private final Prop<Boolean> shouldBeSavedImmediately;
	private final Prop<ReportSettings> reportSettings;
	
	/**
	 * Starts as null; the file loader sets it while templatifying when an IMI is supplied.
	 */
	private final Prop<Long> imi = editable("imi", (Long)null);
	
	private final Prop<Boolean> isTemplate = editable("isTemplate", false);
	
	@Using("experiment")
    public ProjectDefault(Experiment experiment) {
        this.experiment = create(Experiment.class, "experiment", experiment);
        analyses = editableList(Analysis.class, "analyses");
        // Each new project is named with the time it was created.
        name = editable("name", newProjectName());
        notes = editable("notes", "");
        associatedFileName = editable("associatedFileName", (String)null);
        associatedFilePath = editable("associatedFilePath", (String)null);
        shouldBeSavedImmediately = editable("shouldBeSavedImmediately", false);
        reportSettings = editable(ReportSettings.class, "reportSettings", new ReportSettings());
		// Both executors are built after reportSettings and analyses are assigned, because the
		// first factory takes both properties.
		reportSettingsExe = ReportSettings.makeIncludedItemsExecutor(reportSettings, analyses);
		reportSettingsExe2 = ReportSettings.makeDataValidationExecutor(reportSettings);
    }
	
	private SynchronousTaskExecutor reportSettingsExe;
	private SynchronousTaskExecutor reportSettingsExe2;

	public Prop<ReportSettings> reportSettings() {
		return reportSettings;
	}
	
	public Prop<Long> imi() {
		return imi;
	}
	
    @Override
	public Prop<Boolean> isTemplate() {
		return isTemplate;
	}

	/**
	 * @return a String of the form "New Experiment " + the current date and time
	 */
	public static final String newProjectName() {
		// The time text comes from the shared default formatter, so projects created within the
		// same formatted time unit get identical names.
		return "New Experiment " + DateTimeRenderer.defaultDateTimeFormatter().print(new DateTime());
    }

	@Override
    public Prop<CList<Analysis>> analyses() {
		return analyses;
	}

	@Override
    public Prop<Experiment> experiment() {
		return experiment;
	}

	@Override
    public Prop<String> name() {
		return name;
    }

	@Override
    public Prop<String> notes() {
		return notes;
	}

    @Override
	public Prop<String> associatedFileName() {
		return associatedFileName;
	}

	@Override
	public Prop<String> associatedFilePath() {
		return associatedFilePath;
	}
	
	@Override
	public Prop<Boolean> shouldBeSavedImmediately() {
		return shouldBeSavedImmediately;
	}

	public void notifySaved() {
		shouldBeSavedImmediately().set(false);
	}

	public void notifyShouldBeSavedImmediately() {
		shouldBeSavedImmediately().set(true);
	}

    @Override
	public void associateFile(File f, AssociationLocus l) {
		// The OPEN locus is ignored and any earlier association is kept. Any other locus sets the
		// path and the name together, and a null file clears both. For example, /data/a.ppf gives
		// the path "/data/a.ppf" and the name "a.ppf".
		if (l == AssociationLocus.OPEN) {
			return;
		}
    	associatedFilePath().set(f == null ? null : f.getPath());
    	associatedFileName().set(f == null ? null : f.getName());
    }

    @Override
    public String toString() {
    	String fileName = associatedFileName().get();
    	if (fileName != null) {
    		return fileName + " (" + name().get() + ")";
    	} else {
			Run run = experiment().get().run().get();
			// A missing auto-save entry (null) is treated like false, which gives the "Unsaved"
			// label.
			Boolean autoSave = run.getAdditionalData("Auto save", Boolean.class);
    		if (autoSave != null && autoSave) {
				return "Auto-saved (" + name().get() + ")";
    		} else {
   	    		return "Unsaved (" + name().get() + ")";
    		}
    	}
    }

    public void updateOnLoad(Set<ProjectUpdateEffect> updateEffects) {
    	// The experiment adds effects to the caller's set; the file loader later shows that set to
    	// the user.
    	experiment().get().updateOnLoad(updateEffects);
    }

    @Override
    public List<Project> getSubProjects() {
        return null;
    }

    public void updateRunSettings() {
        // The run settings are updated first because the profile adapts using the results of that
        // update.
        DeviceRunSettingsUpdateResults results = experiment().get().run().get().settings().get().updateRunSettings();
        experiment().get().profile().get().adaptForRunSettingsUpdate(results);
    }

}
