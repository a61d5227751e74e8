/*
 * Loads a project from a file that is either a segmented file or a plain archive read through the
 * IO system. It then either turns the project into a template with no file association, or ties
 * the project to the file it came from. A project whose run has not yet executed is updated on
 * load, and a dialog may list the update effects. The filter can reject the project by returning a
 * message. Any IOException raised while loading, templatifying or filtering is thrown again with
 * details from the file's metadata, and a successful load yields a one-element sequence.
 */
package com.norratro.pcr.project;

import com.norratro.pcr.PCR;
import com.norratro.pcr.ProjectUpdateEffect;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.device.run.RunStateException;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.project.impl.ProjectDefault;
import com.norratro.pcr.project.impl.SegmentedPPF;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import javax.swing.JOptionPane;

import org.tornetro.io.HasAssociatedFile;
import org.tornetro.io.IOSystem;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.system.Props;
import org.tornetro.util.Sequences;

/** Loads a {@link Project} from file. */
public class ProjectFileLoader implements FileLoader<Iterable<Project>> {

    private final FileType type;
    private final boolean asTemplate;
    /**
     * The filter is consulted in two ways: its useIndex choice decides how the archive is read,
     * and a non-null message from objectToProject rejects the project.
     */
    private final ProjectFilter filter;
    /**
     * When true, templatify also runs the filter before converting the run, so a rejected project
     * is refused before it is changed; the filter still runs once more at the end of load.
     */
    private final boolean filterBeforeTemplate;
    /**
     * Null leaves the IMI of a templatified project as it was loaded.
     */
    private final Long imiForTemplatify;
    private final IOSystem io;
    
    /**
     * By default every project passes, the filter does not run before templating, and no IMI is
     * set.
     */
    public ProjectFileLoader(IOSystem io, FileType type, boolean asTemplate) {
        this(io, type, asTemplate, new PassingProjectFilter());
    }
    
    /**
     * The primitive IMI is boxed, so with this constructor every templatified project gets this
     * IMI.
     */
    public ProjectFileLoader(IOSystem io, FileType type, boolean asTemplate, long imiForTemplatify) {
        this(io, type, asTemplate, new PassingProjectFilter(), false, imiForTemplatify);
    }
    
    public ProjectFileLoader(IOSystem io, FileType type, boolean asTemplate,
                             ProjectFilter filter) {
        this(io, type, asTemplate, filter, false);
    }
    
    public ProjectFileLoader(IOSystem io, FileType type, boolean asTemplate,
                             ProjectFilter filter, boolean filterBeforeTemplate) {
        this(io, type, asTemplate, filter, filterBeforeTemplate, null);
    }
    
    public ProjectFileLoader(IOSystem io, FileType type, boolean asTemplate,
            ProjectFilter filter, boolean filterBeforeTemplate, Long imiForTemplatify) {
        this.io = io;
        this.type = type;
        this.asTemplate = asTemplate;
        this.filter = filter;
        this.filterBeforeTemplate = filterBeforeTemplate;
        this.imiForTemplatify = imiForTemplatify;
    }

    @Override
    public FileType getFileType() {
        return type;
    }
    
    @Override
    public int priority() {
    	// Template loaders report priority 1 and ordinary loaders report 0.
    	return asTemplate ? 1 : 0;
    }

    /**
     * Reads the "project.ppf" segment as an ordinary archive. As a template it is templatified and
     * detached from any file. Otherwise the run's data is loaded offline from the segmented file,
     * using a throwaway progress property, and the project is tied to the file.
     */
    public Project loadSegmentedPPF(File file)
            throws IOException {
		// The variable is declared outside the try so that finally can dispose it on any failure;
		// it stays null only if the constructor throws.
		SegmentedPPF ppf = null;
		try {
			ppf = new SegmentedPPF(file);
			Project project = loadZip(ppf.segmentNamed("project.ppf").getFile());
			if (asTemplate) {
				templatify(project);
				project.associateFile(null, HasAssociatedFile.AssociationLocus.OTHER);
			} else {
				Run run = project.experiment().get().run().get();
				Profile profile = project.experiment().get().profile().get();
				run.loadOffline(Props.editable("progress", 0d), profile, ppf);
				project.associateFile(file, HasAssociatedFile.AssociationLocus.OTHER);
				// This sets the flag described on Project.shouldBeSavedImmediately, so the project
				// is saved without asking.
				project.shouldBeSavedImmediately().set(true);
			}
			return project;
		} finally {
			if (ppf != null) {
				ppf.dispose();
			}
		}
    }
    
    @Override
    public Iterable<Project> load(File file) throws IOException {
        try {
            Project project = null;
            // The segmented path handles templating and file association itself; the plain archive
            // path does the same steps inline below.
            if (SegmentedPPF.mightBeSegmentedPPF(file)) {
                project = loadSegmentedPPF(file);
            } else {
                project = loadZip(file);
                if (asTemplate) {
                    templatify(project);
                    project.associateFile(null, HasAssociatedFile.AssociationLocus.OTHER);
                } else {
                    project.associateFile(file, HasAssociatedFile.AssociationLocus.OTHER);
                }
            }

            // The update runs only while the run is in BEFORE_EXECUTION, so the run is still
            // unexecuted and the experiment can be updated.
            if(project.experiment().get().run().get().state().get().equals(RunState.BEFORE_EXECUTION)) {
                Set<ProjectUpdateEffect> updateEffects = new HashSet<>();
                project.updateOnLoad(updateEffects);

                // The dialog appears only if at least one effect was recorded and the setting
                // allows it; each effect is added on its own line after the localized header.
                if(!updateEffects.isEmpty() && PCR.settings().displayUpdateEffects()) {
                    String message = Messages.getString("ProjectFileLoader.experiment_update_from_older_version_message");
                    for(ProjectUpdateEffect updateEffect : updateEffects) {
                        message += updateEffect.toString() + "\n";
                    }
                    JOptionPane.showMessageDialog(null, message,
                            Messages.getString("ProjectFileLoader.experiment_updated_title"),
                            JOptionPane.INFORMATION_MESSAGE);
                }
            }

            // Apply the filter
            String msg = filter.objectToProject(project);
            // The filter runs last, after templating and updating, so it sees the final project;
            // its message becomes an IOException and gets the metadata details in the catch below.
            if (msg != null) {
                throw new IOException(msg);  // Handled below together with other load failures
            }
            
            return Sequences.single(project);
        } catch (IOException e) {
            // Metadata is read again from the same file to add context to the error; each of the
            // five properties may be absent and so null.
            Properties metadata = IOSystem.readMetadata(file);
            String version = metadata.getProperty("softwareVersion"); //$NON-NLS-1$
            String lastSaved = metadata.getProperty("lastSaved"); //$NON-NLS-1$
            String name = metadata.getProperty("name"); //$NON-NLS-1$
            String instrumentId = metadata.getProperty("instrumentId"); //$NON-NLS-1$          
            // Five model identifiers are replaced by display names; any other value, including
            // null, is used as stored.
            String instrumentModel = metadata.getProperty("instrumentModel"); //$NON-NLS-1$
            
            // Special handling for certain instrument type IDs
            if ("MYGO_PRO".equals(instrumentModel)) {
                instrumentModel = "MyGo Pro";
            } else if ("BAX_SYSTEM_X5".equals(instrumentModel)) {
                instrumentModel = "BAX System X5";
            } else if ("DIATECH".equals(instrumentModel)) {
                instrumentModel = "Diatech EasyPGX";
            } else if ("R32_ALLOY".equals(instrumentModel)) {
                instrumentModel = "R32 Alloy";
            } else if ("R32_SILVER".equals(instrumentModel)) {
                instrumentModel = "R32 Silver";
            }
            
            // Special handling for internal version IDs
            if ("INTERNAL".equals(version)) {
                // An INTERNAL version counts as no version, so it adds nothing to the time and
                // version line.
                version = null;
            }
            
            // Construct additional info for any metadata we were able to get
            String additionalInfo = ""; //$NON-NLS-1$
            // Each section is added only for a non-null value and ends with a newline. For
            // example, a name and an instrument id with no model give two lines: the name line and
            // the id-only line.
            if (name != null) {
                additionalInfo += Messages.getString("ProjectFileLoader.file_details_experiment_name_message1") + name + Messages.getString("ProjectFileLoader.file_details_experiment_name_message2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                additionalInfo += "\n";
            }
            // The model line adds the id in its own wording when there is one; an id without a
            // model uses separate messages at the else branch.
            if (instrumentModel != null) {
                additionalInfo += Messages.getString("ProjectFileLoader.file_details_instrument_model_message1") + instrumentModel; //$NON-NLS-1$
                if (instrumentId != null) {
                    additionalInfo += Messages.getString("ProjectFileLoader.file_details_instrument_model_message2") + instrumentId + Messages.getString("ProjectFileLoader.file_details_instrument_model_message3"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                }
                additionalInfo += "\n";
            } else if (instrumentId != null) {
                additionalInfo += Messages.getString("ProjectFileLoader.file_details_instrument_id_message1") + instrumentId + Messages.getString("ProjectFileLoader.file_details_instrument_id_message2"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                additionalInfo += "\n";
            }
            // Version and last-saved time share one line; each part and its prefix is left out
            // when its value is null.
            if (lastSaved != null || version != null) {
                additionalInfo += Messages.getString("ProjectFileLoader.file_details_time_and_version_message1") +
                                  (version == null ? "" : (Messages.getString("ProjectFileLoader.file_details_time_and_version_message2") + version)) +
                                  (lastSaved == null ? "" : (Messages.getString("ProjectFileLoader.file_details_time_and_version_message3") + lastSaved));
                additionalInfo += "\n";
            }
            
            // When no metadata was found, the original exception is thrown unchanged. Otherwise a
            // new IOException carries the original message plus the details and keeps the original
            // as its cause.
            if (!additionalInfo.isEmpty()) {
                throw new IOException(e.getMessage() + Messages.getString("ProjectFileLoader.file_details_additional_info") + additionalInfo, e);
            } else {
                throw e;
            }
        }
    }
    
    /**
     * Converts the loaded run to a template, then gives the project a fresh default name and, if
     * one was supplied, the IMI. A RunStateException is rethrown as an IOException with a
     * localized prefix, so load handles it like any other failure. If the conversion throws, the
     * name and IMI are left unchanged.
     */
    private final void templatify(Project project) throws IOException {
        if (filterBeforeTemplate) {
            String msg = filter.objectToProject(project);
            if (msg != null) {
                throw new IOException(msg);
            }
        }
        
        try {
            project.experiment().get().run().get().convertToTemplate();
    
            // Set a default name so the user isn't confused about loading a template
            project.name().set(ProjectDefault.newProjectName());
            
            if (imiForTemplatify != null) {
                project.imi().set(imiForTemplatify);
            }
        } catch (RunStateException e) {
            throw new IOException(Messages.getString("ProjectFileLoader.cannot_convert_run_to_template") + e.getMessage()); //$NON-NLS-1$
        }
    }
    
    /**
     * The filter's useIndex choice controls how the IO system reads the file. Any result that is
     * not a Project, including null, becomes an IOException.
     */
    private final Project loadZip(File file) throws IOException {
        Object o = io.read(file, filter.useIndex());
        if (o instanceof Project) {
            return (Project)o;
        } else {
            throw new IOException(Messages.getString("ProjectFileLoader.file_did_not_contain_expected_data")); //$NON-NLS-1$
        }
    }

}
