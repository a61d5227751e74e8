package com.norratro.pcr.project;

import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.project.report.ReportSettings;

import java.util.List;
import java.util.Set;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CList;
import org.tornetro.io.HasAssociatedFile;
import org.tornetro.name.PropName;
import org.tornetro.properties.Prop;
import org.tornetro.transformer.PathStep;
import org.tornetro.view.info.Created;
import org.tornetro.view.info.Named;

/** A project, holding an experiment, its analyses, notes and report settings. */
public interface Project extends Bean, Named, Created, HasAssociatedFile {
    
    /**
     * Path steps from a project to each of its main properties, for building property paths.
     */
    public static final PathStep<Project, ReportSettings> toReportSettings =
        new PathStep<Project, ReportSettings>() {
            @Override
            public Prop<ReportSettings> transform(Project object) {
                return object.reportSettings();
            }
        };

    public static final PathStep<Project,Experiment> toExperiment =
        new PathStep<Project,Experiment>() {
            @Override
            public Prop<Experiment> transform(Project object) {
                return object.experiment();
            }
        };

    public static final PathStep<Project,CList<Analysis>> toAnalyses =
        new PathStep<Project,CList<Analysis>>() {
            @Override
            public Prop<CList<Analysis>> transform(Project object) {
                return object.analyses();
            }
        };
            
    public static final PathStep<Project,String> toNotes =
        new PathStep<Project,String>() {
            @Override
            public Prop<String> transform(Project object) {
                return object.notes();
            }
        };
            
    /**
     * Property name under which the notes are stored.
     */
    public static final PropName<String> NOTES = PropName.create(String.class, "notes");

    /**
     * Property name under which the name is stored.
     */
    public static final PropName<String> NAME = PropName.create(String.class, "name");
            
    /**
     * The default implementation returns null, so callers must not assume a list.
     */
    public List<Project> getSubProjects();
    
    /** The contained experiment. */
    public Prop<Experiment> experiment();

    /** The list of analyses. */
    public Prop<CList<Analysis>> analyses();
    
    /** A project may include some short text notes. */
    public Prop<String> notes();

    /** The settings for the project report */
	public Prop<ReportSettings> reportSettings();
	
	/** The IMI for this project. */
	public Prop<Long> imi();
	
	/**
	 * Whether this project is a template.
	 */
	public Prop<Boolean> isTemplate();

    @Override
	public Prop<String> associatedFileName();

	/** Should this be saved immediately if it has a filename, without
	 * asking if changes should be written? */
	public Prop<Boolean> shouldBeSavedImmediately();

	/** Call this to set {@link #shouldBeSavedImmediately()} to false */
    public void notifySaved();

    /**
     * Brings the loaded contents up to date, recording each change made in the given set so it can
     * be reported to the user.
     */
    void updateOnLoad(Set<ProjectUpdateEffect> effects);

    /**
     * Applies updated device run settings, then adapts the profile to the results.
     */
    void updateRunSettings();

}
