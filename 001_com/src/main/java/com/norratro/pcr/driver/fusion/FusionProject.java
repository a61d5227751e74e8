/*
 * Defines a Project that fuses several existing projects into one. The constructor wraps the given
 * projects in a FusionProjectList, then passes that list both to the editable "projects" property
 * and to a new FusionExperiment, so the experiment is built from the same sub-projects that
 * getSubProjects exposes. The rest of the project state (name, notes, file association, save flag,
 * analyses, report settings, creation time, imi, template flag) lives in editable Props from
 * BeanDefault, and the accessors return those Props directly. notifyShouldBeSavedImmediately
 * raises the save flag and notifySaved clears it.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.report.ReportSettings;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.joda.time.DateTime;
import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.io.HasAssociatedFile;
import org.tornetro.io.Using;
import org.tornetro.properties.Prop;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.view.impl.DateTimeRenderer;

public class FusionProject extends BeanDefault implements Project
{

	/**
	 * Maximum number of files allowed for fused run
	 */
	public final static int MAXFILES = 10;
	public final static int MAXHRMFILES = 6;

	private final Prop<FusionProjectList> projects;
	private final Prop<CList<Analysis>> analyses;

	private final Prop<Experiment> experiment;
	/**
	 * Initialised at declaration, so it holds the moment the object was built; field initialisers
	 * like this one run before the constructor body.
	 */
	private final Prop<DateTime> creationTime = editable("creationTime", new DateTime());



	private final Prop<String> name;
	private final Prop<String> notes;
	private final Prop<String> associatedFileName;
	private final Prop<String> associatedFilePath;
	
	/**
	 * The cast picks the Long overload of editable, because a bare null would not tell the
	 * compiler which type to use; the property starts unset.
	 */
	private final Prop<Long> imi = editable("imi", (Long)null);
	
	private final Prop<Boolean> isTemplate = editable("isTemplate", false);

	private final Prop<Boolean> shouldBeSavedImmediately;

	private final Prop<ReportSettings> reportSettings;

	@Override
	public Prop<DateTime> creationTime()
	{
		return creationTime;
	}

	/**
	 * Order matters here: analyses and reportSettings must be assigned before the two executors at
	 * the end are made, because both executors take those Props as arguments.
	 */
	@Using("projects")
	public FusionProject(List<Project> projects)
	{
		// Create the list of accompanying projects
		FusionProjectList list = new FusionProjectList(projects);
		this.projects = editable(FusionProjectList.class, "projects", list);
		
		this.analyses = editableList(Analysis.class, "analyses");
		// The default name embeds the current time, so two fused projects made at different
		// moments get different default names.
		this.name = editable("name", newProjectName());
		this.notes = editable("notes", "");
		this.associatedFileName = editable("associatedFileName", (String) null);
		this.associatedFilePath = editable("associatedFilePath", (String) null);
		this.shouldBeSavedImmediately = editable("shouldBeSavedImmediately", false);
		this.experiment = editable(Experiment.class, "experiment", new FusionExperiment(list));
		
		// Initalize the report settings
		this.reportSettings = editable(ReportSettings.class, "reportSettings", new ReportSettings());
		
		// Create executors that keep the report settings up to date with the included items and validate its data
		reportSettingsExe = ReportSettings.makeIncludedItemsExecutor(reportSettings, analyses);
		reportSettingsExe2 = ReportSettings.makeDataValidationExecutor(reportSettings);
	}

	@Override
	public Prop<ReportSettings> reportSettings() {
		return reportSettings;
	}
	
	@Override
	public Prop<Long> imi()
	{
		return this.imi;
	}
	
	@Override
	public Prop<Boolean> isTemplate()
	{
		return this.isTemplate;
	}
	
	public Prop<FusionProjectList> projects()
	{ 
		return projects;
	}

	public static FusionProject createFusionProject(List<Project> projects) {
	    return new FusionProject(projects);
	  } 
	
	/**
	 * Produces "New Fused Project " followed by the current time, printed with the shared default
	 * date-time formatter.
	 */
	public static final String newProjectName()
	{
		return "New Fused Project " + DateTimeRenderer.defaultDateTimeFormatter().print(new DateTime());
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
	
	@Override
	public void notifySaved() {
		shouldBeSavedImmediately().set(false);
	}
	
	public void notifyShouldBeSavedImmediately() {
		shouldBeSavedImmediately().set(true);
	}
	
	//-------------------------------------------------------------------------
	// Associated file handling
	//-------------------------------------------------------------------------
	
	/**
	 * Executes the dependency between the report settings and the included items
	 */
	private SynchronousTaskExecutor reportSettingsExe;
	
	private SynchronousTaskExecutor reportSettingsExe2;

	@Override
	public void associateFile(File file, HasAssociatedFile.AssociationLocus locus)
	{
		// For OPEN the path and name are left exactly as they are.
		if (locus == HasAssociatedFile.AssociationLocus.OPEN)
		{
			// We don't need to do anything for the OPEN locus, 
			// the file will already be set
			return;
		}
		
		// A null file clears both path and name, and toString then reports the project as
		// "Unsaved".
		associatedFilePath().set(file == null ? null : file.getPath());
		associatedFileName().set(file == null ? null : file.getName());
	}
	
	@Override
	public String toString() {
		
		String fileName = associatedFileName().get();
		// For example, with name "Run A" and no file this gives "Unsaved (Run A)", and with file
		// "a.pcr" it gives "a.pcr (Run A)".
		if (fileName == null) return "Unsaved (" + (String)name().get() + ")";
		
		return fileName + " (" + (String)name().get() + ")";
	}

	@Override
	public void updateOnLoad(Set<ProjectUpdateEffect> set) {
	}

	@Override
	public List<Project> getSubProjects() {
		// Returns a read-only view, so callers cannot add or remove sub-projects through it,
		// though later changes to the underlying list still show through.
		return Collections.unmodifiableList(this.projects.get());
	}
	
	@Override
	public void updateRunSettings() {
		
	}

}
