package com.norratro.pcr.view.workspace;

import com.norratro.pcr.PCR;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.device.run.RunStateException;
import com.norratro.pcr.driver.Driver;
import com.norratro.pcr.driver.Drivers;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.experiment.impl.ProjectTools;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.view.driver.DriverRenderer;
import com.norratro.pcr.workspace.Workspace;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.view.PluginsViewFactory;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.table.DefaultTableCellRenderer;

import org.joda.time.DateTime;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.IOSystem;
import org.tornetro.io.view.OpenIterableToTargetAction;
import org.tornetro.io.view.PathTracking;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.values.impl.AcceptProcessor;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.DelayedDialog;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.ListSelectionSource;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.DateTimeRenderer;
import org.tornetro.view.impl.NewToTargetAction;
import org.tornetro.view.table.impl.DropDownListView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Factory for {@link JView}s of {@link Workspace}s
 */
public class WorkspaceViewFactory {
	
	/**
	 * Icon for the close project button
	 */
	private static final Icon CLOSE_ICON = 
		Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "actions", "process-stop");
	
	/**
	 * Icon for the plugins configuration button
	 */
	private static final Icon PLUGINS_ICON = 
			Views.getIconFactory().getIcon(IconFactory.IconSize.SMALL, "categories", "preferences-system");
	
	/**
	 * Image for the plugins dialog
	 */
	private static final Image PLUGINS_IMAGE = 
			Views.getIconFactory().getImage(IconFactory.IconSize.SMALL, "categories", "preferences-system");
	
	/**
	 * Make a View for the given {@link Workspace} Reference and 
	 * {@link Workspace} IO system 
	 * (which may be used to save/load {@link Project}s on request)
	 * 
	 * @param workspaceRef - {@link Reference} to the {@link Workspace} to edit
	 * @param workspaceIO - IO system which may be used
	 * @return {@link JView}
	 */
	public static JView makeView(final Reference<? extends Workspace> workspaceRef,
			final IOSystem workspaceIO) {	
		
		// Views kept here are handed to the CompositeView so they stay referenced for the life of
		// the returned view.
		List<Object> retained = new LinkedList<Object>();
		
		//Make a reference to all the Drivers
		Drivers drivers = PCR.getDrivers();
		
		//Make a Prop to the Drivers contained in Drivers
		Prop<CList<Driver>> driversProp = PathPropBuilder.
				listFrom(Driver.class, drivers).to(Drivers.toContents);
		
		//Make a Prop to the set of Projects in the workspace
		Prop<CList<Project>> projectsProp = PathPropBuilder.
				listFromRef(Project.class, "projects", workspaceRef, AcceptProcessor.<CList<Project>>get()).
				to(Workspace.toProjects);
		
		//Selection view for projects
		TableRowViewDirect<Project> tv = new TableRowViewDirect<Project>(Project.class, 
				Messages.getString("WorkspaceViewFactory.project")); //$NON-NLS-1$
		final DropDownListView<Project> projectSelectionView = new DropDownListView<Project>(
				Project.class, projectsProp, tv, 400, 250, false);
		// A plain renderer shows each project by its toString in the drop-down.
		projectSelectionView.setDefaultRenderer(Project.class, new DefaultTableCellRenderer());
		retained.add(projectSelectionView);
		
		//Reference for the selected Project 
		final ReferenceDefault<Project> projectRef = ReferenceDefault.create(projectSelectionView.reference().selectedValue());
		
		//Save the (possibly) newly selected project to the Workspace
		final Target<Project> saveProjectTarget = new Target<Project>() {

			@Override
			public void put(Project value) {
				workspaceRef.value().get().projects().get().add(value);
				// The added project is appended, so its index is the new size minus one; selecting
				// it makes it the project shown in the view.
				projectSelectionView.reference().selection().set(
						//Note: select last
						projectsProp.get().size() - 1);
			}
		};
		
		//Given a project, do whatever's necessary to start saving it
		final Source<Project> saveProjectSource = new Source<Project>() {

			@Override
			public Project get() throws NoInstanceAvailableException {
				
				// Saving is refused while the run executes; otherwise the not-saved flag is
				// cleared before the file is actually written, so a failed write still leaves the
				// run marked as saved.
				Project toSave = projectRef.value().get();
				Experiment exp = toSave.experiment().get();
				Run run = exp.run().get();
				
				if(run.state().get() == RunState.DURING_EXECUTION) {
					//Can't save while run is executing
					//TODO track things like canceled/paused etc. 
					//so they can be saved even during these states?
					throw new NoInstanceAvailableException(Messages.getString("WorkspaceViewFactory.cannot_save_run_while_executing")); //$NON-NLS-1$
				}
				
				//Tell it that it has been saved
				run.runAndNotSaved().set(false);
				
				//Return the unchanged Project, so that it can be saved
				return projectRef.value().get();
			}
		};
		
		//Plugins view content
		JView pluginsView = PluginsViewFactory.makeView(
				Props.<Plugin>createList(Plugin.class, "plugins", new CListDefault<Plugin>(PCR.plugins()))); //$NON-NLS-1$
		retained.add(pluginsView);
		
		//Make a dialog to show the plugins view
		final JDialog pluginDialog = ViewUtils.modalDialogFromView(pluginsView, 
				Messages.getString("WorkspaceViewFactory.configuration"), PLUGINS_IMAGE, new Dimension(1000, 600)); //$NON-NLS-1$
		
		//Button to show plugins configuration window
		JButton pluginsButton = new JButton(Messages.getString("WorkspaceViewFactory.configuration"), PLUGINS_ICON); //$NON-NLS-1$
		pluginsButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				pluginDialog.setVisible(true);
			}
		});
		
		//Selection view
		TableRowViewDirect<Driver> newProjectSelectView = new TableRowViewDirect<Driver>(Driver.class, 
				Messages.getString("WorkspaceViewFactory.drivers") //$NON-NLS-1$
				); 
		
		//Source for selecting which INSTRUMENT to use for the new project
		//TODO this would be a ListSelectionView
		final ListSelectionSource<Driver> newProjectSelectSource =
				new ListSelectionSource<Driver>(null, 
						Messages.getString("WorkspaceViewFactory.select_instrument_type"), //$NON-NLS-1$
						driversProp, Driver.class, newProjectSelectView, false, 
						Messages.getString("WorkspaceViewFactory.select_instrument_to_run_experiment_explanation")); //$NON-NLS-1$
		
		newProjectSelectSource.setDefaultRenderer(Driver.class, 
				new IconAndHTMLCellRenderer(new DriverRenderer()));
		newProjectSelectSource.setRowHeight(ViewUtils.iconAndTwoLinesRowHeight());
		
		//Create Action to get the new project 
		NewToTargetAction<Project> newProjectAction = 
			NewToTargetAction.create(new Source<Project>() {

					@Override
					public Project get() throws NoInstanceAvailableException {
						
						//Attempt to make a new project
						Project newProject = ProjectTools.createProject(newProjectSelectSource.get());
						
						//TODO check that this can actually be added 
						//to workspace, ask for save state on previous project, 
						//deselect existing projects etc.
						
						//TODO revert project if it fails
						//on attempt to save project? or on attempt to select 
						//further projects?
						
						return newProject;
					}
					
				}, 
				saveProjectTarget);
		
		List iFileLoaders = PCR.fileLoaders();
		PathTracking pathTracking = PCR.getPathTracking();
		GeneralConfig config = PCR.getGeneralConfig().get();

		// New, open and save dialogs all start in the configured project directory, with path
		// tracking shared between them.
		File defaultDirForProject = config.pathAsFile(config.defaultProjectDirectory().get());
		OpenIterableToTargetAction<Project> openProjectAction = 
			OpenIterableToTargetAction.create(iFileLoaders, 
					saveProjectTarget, defaultDirForProject, pathTracking);
		
		List iFileSavers = new LinkedList();
		iFileSavers.add(PCR.fileSaver());
		// The two save actions differ only in the final flag: false gives Save As, true replaces
		// the file already associated with the project.
		SaveAsFromSourceAction<Project> saveAsProjectAction = 
			SaveAsFromSourceAction.create(iFileSavers, saveProjectSource, 
					defaultDirForProject, pathTracking, false);
		SaveAsFromSourceAction<Project> saveReplaceProjectAction = 
			SaveAsFromSourceAction.create(iFileSavers, saveProjectSource, 
					defaultDirForProject, pathTracking, true);
		
		JButton addButton = new JButton(newProjectAction);
		JButton openButton = new JButton(openProjectAction);
		
		//New save action
		JButton saveAsButton = new JButton(saveAsProjectAction);
		
		//New save replace action
		JButton saveReplaceButton = new JButton(saveReplaceProjectAction);
		
		//Button for selecting a project to close
		final JButton closeButton = new JButton(Messages.getString("WorkspaceViewFactory.close_button"), CLOSE_ICON); //$NON-NLS-1$
		closeButton.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				//Find the selected project while holding the lock, then try to close it outside the lock
				Project selected = null;
				List<Project> projects = null;
				Props.acquire();
				try {
					Workspace work = workspaceRef.value().get();
					if(work != null) {
						projects = work.projects().get();
						if(projects != null) {
							Integer selIndex = projectSelectionView.reference().selection().get();
							// The selection may be null or -1 when no project is chosen; either
							// leaves selected null and tryToClose does nothing.
							if(selIndex != null && selIndex != -1) {
								selected = projects.get(selIndex);
							}
						} 
					} 
				} finally {
					Props.release();
				}
				
				tryToClose(projects, selected, saveReplaceProjectAction);
			}
		});
		
		final JView projectView = PCR.makeFlexibleView(projectRef, 
				Messages.getString("WorkspaceViewFactory.no_project_selected")); //$NON-NLS-1$
		//make project view transparent
		projectView.getComponent().setOpaque(false);
		
		retained.add(projectView);
		
		FormLayout mainLayout = new FormLayout(
			"210px, right:pref, 3dlu, fill:100dlu:grow, 3dlu, pref, 3dlu, " +  //$NON-NLS-1$
				"pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref", //$NON-NLS-1$
			"fill:pref, 7dlu, " + //$NON-NLS-1$
			"fill:pref:grow"); //$NON-NLS-1$
		
		//Group the button columns
		mainLayout.setColumnGroups(new int[][]{{6, 8, 10, 12, 14}});
		
		DefaultFormBuilder builder = new DefaultFormBuilder(mainLayout);
		
		builder.setDefaultDialogBorder();
		
		//Move to top middle position
		builder.nextColumn();
		
		builder.append(new JLabel(Messages.getString("WorkspaceViewFactory.all_projects_label"))); //$NON-NLS-1$
		builder.append(projectSelectionView.getComponent());
		builder.append(addButton);
		builder.append(openButton);
		builder.append(saveReplaceButton);
		builder.append(saveAsButton);
		builder.append(closeButton);
		builder.append(pluginsButton);
		builder.nextRow();

		// The project view spans 14 columns starting at column 2 of the third row (after the 7dlu
		// gap row).
		builder.append(projectView.getComponent(), 14);
		
		JPanel panel = builder.getPanel();
		// Darkens the panel background to 80% of its default; the project view was made non-opaque
		// so this shows through.
		panel.setBackground(GeneralUtils.scaleColor(panel.getBackground(), 0.8));
		
		return new CompositeView<JPanel>(retained, panel, false);
	}
	
	/**
	 * @param workspaceRef - reference to the workspace to check
	 * @return true if the given Workspace can be closed 
	 * (e.g. {@link Experiment}s can be stopped as required, save state obtained etc.)
	 * Warn the user about saving etc. if necessary - return false to abort close
	 */
	public static final boolean canClose(Reference<Workspace> workspaceRef) {
		
		// The whole check runs under the Props lock, including any dialogs from canClose(Project);
		// the first project refused stops the loop and returns false. Null entries are skipped.
		Props.acquire();
		try {
			Workspace work = workspaceRef.value().get();
			if(work != null) {
				CList<Project> projects = work.projects().get();

				if(projects != null) {
					for(Project p : projects) {
						if(p != null) {
							if(!canClose(p)) {
								return false;
							}
						}
					}
				}
			}
			return true;
		} finally {
			Props.release();
		}
	}

	/**
	 * @param project - {@link Project} to check
	 * 
	 * @return true if the given {@link Project} can be closed 
	 * (e.g. {@link Experiment}s can be stopped as required, save state obtained etc.)
	 * 
	 * Warn the user about saving etc. if necessary - return false to abort close
	 */
	public static final boolean canClose(Project project) {
		String projectName = project.name().get();
		Experiment exp = project.experiment().get();
		Run run = exp.run().get();

		// Close is allowed when the run is idle and saved; otherwise the user must pick the
		// lose-data button and then pass the extra confirmation.
		if(run.state().get() == RunState.DURING_EXECUTION) {

			String question = Messages.getString("WorkspaceViewFactory.experiment_description_before_name") + projectName + Messages.getString("WorkspaceViewFactory.experiment_description_after_name") + //$NON-NLS-1$ //$NON-NLS-2$
					Messages.getString("WorkspaceViewFactory.experiment_description_is_running_close_query"); //$NON-NLS-1$

			String[] options = {Messages.getString("WorkspaceViewFactory.close_losing_data_option"), //$NON-NLS-1$
					Messages.getString("WorkspaceViewFactory.do_not_close_option")}; //$NON-NLS-1$

			int n = JOptionPane.showOptionDialog(null, question, Messages.getString("WorkspaceViewFactory.close_query_title"), //$NON-NLS-1$
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
					null, options, options[1]);

			// YES_OPTION is 0, the first custom button; the default is the second button, so
			// dismissing or pressing enter refuses the close.
			boolean closeExperiment = (n == JOptionPane.YES_OPTION);
			if(closeExperiment) {
				if(!reallyReallyLoseData()) {
					//Actually, don't close the experiment
					closeExperiment = false;
				}
			} 
			return closeExperiment;

		} else {
			
			if(run.runAndNotSaved().get()) {
				String question = Messages.getString("WorkspaceViewFactory.run_but_not_saved_query1") + projectName + Messages.getString("WorkspaceViewFactory.run_but_not_saved_query2");
								 

			    String[] options = {Messages.getString("WorkspaceViewFactory.close_losing_data_option"), //$NON-NLS-1$
			                        Messages.getString("WorkspaceViewFactory.do_not_close_option")}; //$NON-NLS-1$
			    
			    int n = JOptionPane.showOptionDialog(null,
			    		question, 
			    		Messages.getString("WorkspaceViewFactory.close_query_title"), //$NON-NLS-1$
			        JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
			        null,
			        options, //the titles of buttons
			        options[1]); //default button title
			    
			    boolean closeExperiment = (n == JOptionPane.YES_OPTION);
			    if(closeExperiment) {
			    	if(!reallyReallyLoseData()) {
			    		//Actually, don't close the experiment
			    		closeExperiment = false;
			    	}
			    } 
			    return closeExperiment;

			} else {
				return true;
			}
		}
	}
	
	/**
	 * @param time - time to turn to string (in seconds or minutes or...)
	 * @param timeUnits - what the {@link String} representing units is (e.g. Second, hour, etc.)
	 * @return String, (e.g. singular if 1, or plural otherwise. Does not consider the case where neither 
	 * will work...)
	 */
	public static final String timeString(int time, String timeUnits) {
		// Singular suffix only for exactly 1; 0 and negatives take the plural, e.g. 1 gives "1
		// minute" plus the singular suffix, 2 gives the plural suffix.
		return "" + time + " " + timeUnits +  //$NON-NLS-1$ //$NON-NLS-2$
			((time == 1) ? Messages.getString("WorkspaceViewFactory.time_unit_suffix_singular") : //$NON-NLS-1$
				Messages.getString("WorkspaceViewFactory.time_unit_suffix_non_singular")); //$NON-NLS-1$
	}

	/**
	 * @param project - {@link Project} to use for description
	 * 
	 * @return a very descriptive {@link String} saying something like
	 * {@link WorkspaceViewFactory#timeString} of how long ago the Project
	 * was saved, or whether it hasn't been yet, if necessary...
	 */
	public static final String describeProjectSaveState(Project project) {
		final String savedFilePath = project.associatedFilePath().get();
		final String projectName = project.name().get();
		
		if(savedFilePath == null) {
			return projectName + Messages.getString("WorkspaceViewFactory.has_not_been_saved"); //$NON-NLS-1$
		} else {
			File savedFile = new File(savedFilePath);
			long lastModified = savedFile.lastModified();
			// File.lastModified returns 0 when the file does not exist or cannot be read, treated
			// here as deleted or never saved.
			if(lastModified == 0) {
				return projectName + Messages.getString("WorkspaceViewFactory.has_not_been_saved_or_file_deleted"); //$NON-NLS-1$
			} else {
				String print = projectName + Messages.getString("WorkspaceViewFactory.was_last_saved"); //$NON-NLS-1$
				//In milliseconds, find how long ago it was saved
				double millis = System.currentTimeMillis() - lastModified;
				
				//Get time units in seconds
				double secondsDouble = millis/1000d;
				// All three units truncate toward zero, e.g. 7,250 seconds gives 120 minutes and 2
				// hours.
				int seconds = (int)(secondsDouble);
				int minutes = (int)(secondsDouble/60d); //Note: round down, since more human if considered so
				int hours = (int)(secondsDouble/3600d);
				
				// Up to 60 seconds reports seconds, up to one hour minutes, up to twelve hours
				// hours; beyond that the absolute save time is shown. At 90 seconds it reports "1
				// minute".
				if(secondsDouble <= 60) {
					print = print + timeString(seconds, Messages.getString("WorkspaceViewFactory.time_unit_second")) + Messages.getString("WorkspaceViewFactory.ago"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if(secondsDouble <= 1*60*60) { //0-1 hour
					print = print + timeString(minutes, Messages.getString("WorkspaceViewFactory.time_unit_minute")) + Messages.getString("WorkspaceViewFactory.ago"); //$NON-NLS-1$ //$NON-NLS-2$
				} else if(secondsDouble <= 12*60*60) { //0-12 hours
					print = print + timeString(hours, Messages.getString("WorkspaceViewFactory.time_unit_hour")) + Messages.getString("WorkspaceViewFactory.ago"); //$NON-NLS-1$ //$NON-NLS-2$
				} else {
					print = print + Messages.getString("WorkspaceViewFactory.time_at") + DateTimeRenderer.defaultDateTimeFormatter().print(new DateTime(lastModified)); //$NON-NLS-1$
				}
				
				return print;
			}
		}
	}

	/**
	 * @return true if the user really, really, really wants
	 * to lose data (after giving the user a few seconds to make a decision)
	 * TODO remove this once the run is more recoverable (e.g. a serializable Data
	 * line which can go to disk...)
	 */
	private static final boolean reallyReallyLoseData() {
		// When the INFURIATING_CLOSE flag is off, no extra dialog is shown and loss is always
		// accepted.
		if(PCR.INFURIATING_CLOSE) {
			String msg = Messages.getString("WorkspaceViewFactory.close_confirmation_3_second_delay"); //$NON-NLS-1$
			JLabel content = new JLabel(msg);
			content.setBorder(Borders.DIALOG_BORDER);
			
			// The lose-data button is delayed by 3,000 ms; true only if that delayed option was
			// the last one clicked.
			DelayedDialog dd = new DelayedDialog(content, null, 
					Messages.getString("WorkspaceViewFactory.close_losing_data_title"), //$NON-NLS-1$
					 Messages.getString("WorkspaceViewFactory.close_losing_data_option"), //$NON-NLS-1$
					 Messages.getString("WorkspaceViewFactory.do_not_close_option"), 3*1000); //$NON-NLS-1$
			dd.displayDialog();
			return dd.lastClickWasDelayedOption();
		} else {
			return true;
		}
	}
	
	/**
	 * @param projects - {@link List} of project to close selected project from, if any
	 * @param project - {@link Project} to try to close 
	 * @param saveAction - {@link SaveAsFromSourceAction} to save with if the user chooses to save
	 * @return true if the given {@link Project} was removed from the given {@link List} 
	 * (or false to cancel the removal).
	 * 
	 * First stop the {@link Experiment} if necessary, check user wants to save/lose/edit work 
	 * etc. first, via a message if required.
	 * 
	 * TODO when this (or something equivalent) is on both project editing and saving...
	 * need possibility to cancel, disable save button, etc. 
	 */
	public static final boolean tryToClose(
			List<Project> projects, Project project, SaveAsFromSourceAction<Project> saveAction) {
		
		//If there's no project or List, nothing to do, and anything is OK
		if(project == null || projects == null) {
			return true;
		}
		
		boolean save = false;
		boolean clean = false;
		
		String tryToCloseMessage = Messages.getString("WorkspaceViewFactory.experiment_description_before_name") + project.name().get() + Messages.getString("WorkspaceViewFactory.experiment_description_after_name"); //$NON-NLS-1$ //$NON-NLS-2$

		Run run = project.experiment().get().run().get();
		// A running experiment can only be abandoned, never saved, matching the save source which
		// refuses to save during execution.
		if(run.state().get() == RunState.DURING_EXECUTION) {

			//TODO don't ask the questions if the ProjectView 
			//isn't currently active? Or always ask this question if the answer is stop?

			//Ask if the user really wants to stop the experiment to close
			String question = tryToCloseMessage +
			Messages.getString("WorkspaceViewFactory.experiment_description_is_running_close_query"); //$NON-NLS-1$

			String[] options = {Messages.getString("WorkspaceViewFactory.close_losing_data_option"), //$NON-NLS-1$
					Messages.getString("WorkspaceViewFactory.do_not_close_option")}; //$NON-NLS-1$

			int n = JOptionPane.showOptionDialog(null, question, Messages.getString("WorkspaceViewFactory.close_query_title"),  //$NON-NLS-1$
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE,
					null, options, options[1]);

			// With a two-button custom options array, YES_OPTION (0) is the first button, the
			// lose-data option; the dialog close result (-1) or the second button leaves clean
			// false, so the project stays.
			boolean closeExperiment = (n == JOptionPane.YES_OPTION);
			if(closeExperiment) {
				if(reallyReallyLoseData()) {
					//Really stop the experiment
					clean = true; //no need to save...
					save = false;
				}
			} 

		} else {
			//what to ask depends on whether it was saved or not
			String option1String;
			String option2String = Messages.getString("WorkspaceViewFactory.close_losing_changes_option"); //$NON-NLS-1$
			String option3String = Messages.getString("WorkspaceViewFactory.do_not_close_option"); //$NON-NLS-1$
			boolean move1 = true;
			boolean move2 = false; //only for run but not saved case - for this case, reallyReallySure when they choose just close

			String question;
			if(run.runAndNotSaved().get()) {
				//ASK for ABORT, ABANDON, CANCEL
				question = tryToCloseMessage + Messages.getString("WorkspaceViewFactory.experiment_description_run_but_not_saved_close_query");  //$NON-NLS-1$
				
				option1String = Messages.getString("WorkspaceViewFactory.save_and_close_option"); //$NON-NLS-1$
				option2String = Messages.getString("WorkspaceViewFactory.close_losing_data_option"); //$NON-NLS-1$
				option3String = Messages.getString("WorkspaceViewFactory.do_not_close_option"); //$NON-NLS-1$
				move1 = true;
				move2 = true;
			} else {
				//ASK ABORT, ABANDON Changes ONLY, CANCEL
				question =  
					describeProjectSaveState(project) + Messages.getString("WorkspaceViewFactory.experiment_possibly_edited_query");  //$NON-NLS-1$
				
				option1String = Messages.getString("WorkspaceViewFactory.save_and_close_option"); //$NON-NLS-1$
				//Don't need the really really add for gigantic loss for this case...
				option2String = Messages.getString("WorkspaceViewFactory.close_losing_changes_option"); //$NON-NLS-1$
				option3String = Messages.getString("WorkspaceViewFactory.do_not_close_option"); //$NON-NLS-1$
				move1 = true;
				move2 = false;
			}
			
			String[] options = {
					option1String, option2String, option3String};
			// Three buttons map to indices 0, 1 and 2; the default is the third, cancel, so
			// pressing enter never closes.
			int n = JOptionPane.showOptionDialog(null, question, 
					Messages.getString("WorkspaceViewFactory.save_before_closing_title"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE, null,  //$NON-NLS-1$
					options,  //the titles of buttons
					options[2]); //default button title
				boolean saveExperiment = false;
				boolean dataWarning = true;
				
				//Pick save if first button; abort if second, but nothing if neither was selected...
				if(n == 0) {
					move1 = true;
					saveExperiment = true;
					dataWarning = false;
				} else if (n == 1) {
					move1 = true;
					saveExperiment = false;
					dataWarning = move2;
				} else {
					move1 = false;
					saveExperiment = false;
					dataWarning = false;
				}
				
				// The extra delayed confirmation is only asked when the run has data that was
				// never saved and the user chose the lose-data button; declining it turns the
				// choice into a cancel.
				if(dataWarning) {
					//ask again if they're absolutely sure if data would be lost
					boolean moveData = reallyReallyLoseData();
					//if they change their mind about loss, don't remove it at all
					if(!moveData) {
						move1 = false;
					}
				}

				if(!move1) {
					//nothing to do - exit early as this is cancel and not remove from List
					return false;
				} else {
					//the project will be closed
					clean = true;
					//save first if requested
					save = saveExperiment;
				}
				
		}

		//We will get here if either job is running but we've already killed it,
		//or if it needed to be saved but we said ABANDON
		//and finally, this is the point where we SAVE
		if(save && clean) {
			//First set the run to saved, so that it doesn't contain the not saved
			//warning
			boolean notSaved = run.runAndNotSaved().get();
			project.experiment().get().run().get().runAndNotSaved().set(false);
			//The save action reports nothing back; the file is associated with the
			//project only once it has been written, so listen for that
			final boolean[] written = {false};
			ChangeListener writtenListener = new ChangeListener() {
				@Override
				public void change(List<Changeable> changed, Map<Changeable, Change> changes) {
					written[0] = true;
				}
			};
			project.associatedFilePath().features().addListener(writtenListener);
			saveAction.save(project); //will still save the project...
			project.associatedFilePath().features().removeListener(writtenListener);
			//If the save was cancelled or failed, keep the project open, as not saved as it was
			if(!written[0]) {
				run.runAndNotSaved().set(notSaved);
				return false;
			}
		}
		
		//Leave at this point if we decided not to do anything!
		if(clean) {
			//reach here if job is killed
			Run cleanRun = project.experiment().get().run().get();
			try {
				// Converting to a template and disposing happen for every close, saved or not;
				// both exception types are swallowed so the project is still disposed and removed
				// even when conversion is refused.
				cleanRun.convertToTemplate();
			} catch (RunStateException rse) {
				
			} catch (UnsupportedOperationException uoe) {
				//TODO make the implementation actually work for
				//a Run whose Feed has been closed...
				//(e.g. what if the Run is running, and the project is stopped?
				//The run should use the existing play/pause buttons and 
				//"use up" its feed - or whatever it is that it can do - but 
				//then when it runs for real, it should get a new feed for that
				//purpose)
			}
			cleanRun.dispose(false);
			// Removal is by index lookup, so a project no longer in the list is skipped without
			// error; only the first equal element is removed.
			int toRemoveIndex = projects.indexOf(project);
			if(toRemoveIndex >= 0) {
				projects.remove(toRemoveIndex);
			}
			return true;
		} else {
			return false;
		}
	}

}
