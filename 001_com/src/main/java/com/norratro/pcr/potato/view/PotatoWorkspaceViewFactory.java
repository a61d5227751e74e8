/*
 * Builds the Swing view for a workspace: a header row with a drop-down of open projects and
 * buttons for new, open, save, save as, close and plugin configuration, and below it a flexible
 * editor for the selected project. The new and open actions both hand projects to one MultiTarget,
 * which either adds each project to the workspace list or, when several files are opened and the
 * user picks fusion, buffers them and merges them into one FusionProject. Both save actions draw
 * the project from a source that refuses while its run is executing. Reads and writes of property
 * lists are wrapped in Props.acquire/release pairs.
 */
package com.norratro.pcr.potato.view;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.driver.Driver;
import com.norratro.pcr.driver.Drivers;
import com.norratro.pcr.driver.fusion.FusionProject;
import com.norratro.pcr.driver.fusion.FusionProjectList;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.experiment.impl.ProjectTools;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.view.driver.DriverRenderer;
import com.norratro.pcr.view.workspace.WorkspaceViewFactory;
import com.norratro.pcr.workspace.Workspace;
import com.norratro.plugin.Plugin;
import com.norratro.plugin.view.PluginsViewFactory;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.io.FileNameUniquifier;
import org.tornetro.io.IOSystem;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.view.MultiDirectoryFileChooser;
import org.tornetro.io.view.OpenIterableToTargetAction;
import org.tornetro.io.view.PathTracking;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.io.view.SaveCommittedAction;
import org.tornetro.properties.Prop;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.values.impl.AcceptProcessor;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.util.ListSelectionSource;
import org.tornetro.util.MultiTarget;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.NewToTargetAction;
import org.tornetro.view.table.impl.DropDownListView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Helper class for building view for the workspace for the Potato PCR system
 * 
 */
public class PotatoWorkspaceViewFactory {

	/**
	 * Icon for closing a project
	 */
	private static final Icon CLOSE_ICON =
			Views.getIconFactory().getIcon(
					IconFactory.IconSize.SMALL,
					"actions",
					"process-stop");

	/**
	 * Icon for showing plugins pane 
	 */
	private static final Icon PLUGINS_ICON =
		Views.getIconFactory().getIcon(
				IconFactory.IconSize.SMALL,
				"categories",
				"preferences-system");
	
	/**
	 * Image for the plugins dialog
	 */
	private static final Image PLUGINS_IMAGE =
		Views.getIconFactory().getImage(
				IconFactory.IconSize.SMALL,
				"categories",
				"preferences-system");
	
	/**
	 * Make a view for the supplied workspace
	 * 
	 * @param system 
	 * 		{@link IOSystem} within which we are working
	 * 
	 * @param model
	 * 		Reference to the workspace to display
	 * 
	 * @return {@link JView}
	 */
	public static JView makeView(final Reference<? extends Workspace> model, final IOSystem system) {
		
		// Sub-views collected here are passed, together with the outer panel, to the CompositeView
		// returned at the end.
		final List<JView> views = new LinkedList<JView>();
		
		//List of available drivers
		Drivers drivers = PCR.getDrivers();
		// List property over the global drivers; it feeds both the driver selection dialog and the
		// single-driver shortcut in newProjectSource.
		final Prop driversProp = 
				PathPropBuilder.listFrom(Driver.class, drivers).to(Drivers.toContents);
		
		// Path from the workspace reference to its project list; the drop-down, its renderer and
		// the "size() - 1" selection after each add all read through this property.
		final Prop projectsProp = 
				PathPropBuilder
					.listFromRef(Project.class, "projects", model, AcceptProcessor.get())
					.to(Workspace.toProjects);
		
		//Page handling
		TableRowViewDirect<Project> projectRow = 
				new TableRowViewDirect<Project>(Project.class, Messages.getString("PotatoWorkspaceViewFactory.project"));
		// Drop-down sized 800 by 250; the same 800 width is reused by the renderer below to fit
		// project labels.
		final DropDownListView<Project> projectDropDownView = 
				new DropDownListView<Project>(
						Project.class, projectsProp, projectRow, 800, 250, false);
		projectDropDownView.setDefaultRenderer(Project.class, new DefaultTableCellRenderer() {
			@Override
			protected void setValue(Object value)
			{
				// Labels each project with FileNameUniquifier against all open projects, fitted
				// into 800 pixels minus the renderer's left and right insets, e.g. insets of 2 and
				// 2 leave 796 pixels.
				super.setValue(FileNameUniquifier.uniquify((Project) value, (Iterable<Project>) projectsProp.get(), 
						800 - getInsets().left - getInsets().right, 
						getFontMetrics(getFont())));
			}
		});
		views.add(projectDropDownView);
		// Mirrors the drop-down's selected project; it feeds both the save source and the flexible
		// editor view.
		final ReferenceDefault<Project> selectedProjectRef = 
				ReferenceDefault.create(projectDropDownView.reference().selectedValue());

		final PathTracking pathTracking = PCR.getPathTracking();
		// Shared by save and save as: returns null when nothing is selected and throws while the
		// selected run is DURING_EXECUTION, so neither save can proceed mid-run. The chain of
		// get() calls expects the project to have an experiment and a run.
		final Source<Project> selectedProjectSource = new Source<Project>()
		{
			@Override
			public Project get() throws NoInstanceAvailableException {
				if(selectedProjectRef.value().get() == null)
				{
					return null;
				}
				
				if(selectedProjectRef.value().get()
					.experiment().get()
					.run().get()
					.state().get() == RunState.DURING_EXECUTION)
				{
					
					//don't allow save if we are currently running the experiment
					throw new NoInstanceAvailableException(Messages.getString("PotatoWorkspaceViewFactory.cannot_save_run_while_executing"));
				}
				else
				{
					return selectedProjectRef.value().get();
				}
			}
		};
		
		//Configuration pane
		final JView pluginsView = PluginsViewFactory.makeView(Props.createList(Plugin.class, "plugins", 
				new CListDefault<Plugin>(PCR.plugins()))); 
		views.add(pluginsView);
		// Dialog is built once here and shown again on each button press, at 1000 by 600.
		final JDialog pluginDialog = 
			ViewUtils.modalDialogFromView(
				pluginsView, 
				Messages.getString("PotatoWorkspaceViewFactory.configuration"), 
				PLUGINS_IMAGE, 
				new Dimension(1000,600));
		
		//Button to show the configuration dialog
		final JButton configButton = new JButton(Messages.getString("PotatoWorkspaceViewFactory.configuration"), PLUGINS_ICON);
		configButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is modal, so this call blocks until the user closes it.
				pluginDialog.setVisible(true);
			}
		});
		
		
		TableRowViewDirect<Driver> driverRow = 
				new TableRowViewDirect<Driver>(Driver.class, Messages.getString("PotatoWorkspaceViewFactory.drivers"));
		// Prompts the user to pick one driver from driversProp; it is only consulted when there is
		// not exactly one driver.
		final ListSelectionSource<Driver> driverSource = 
				new ListSelectionSource<Driver>(
						null,
						Messages.getString("PotatoWorkspaceViewFactory.select_driver"), 
						driversProp, 
						Driver.class, 
						driverRow,
						false,
						Messages.getString("PotatoWorkspaceViewFactory.select_driver_explanation"));
		driverSource.setDefaultRenderer(
			Driver.class, 
			new IconAndHTMLCellRenderer(new DriverRenderer()));
		// Rows are 48 pixels tall to fit the driver icon and HTML text from DriverRenderer.
		driverSource.setRowHeight(48);
		
		//filling the choice of possible drivers to create a new file
		final Source<Project> newProjectSource = new Source<Project>()
		{
			@Override
			public Project get() throws NoInstanceAvailableException 
			{
				Driver driver = null;
				Props.acquire();
				try
				{//the acquire/release pair is used to ensure that the list is not modified between size() and get(0).
					// With exactly one driver it is used without asking; with zero or several the
					// selection dialog decides.
					if(((CList<Driver>) driversProp.get()).size() == 1)
					{
						driver = ((CList<Driver>) driversProp.get()).get(0);
					}
					else
					{
						driver = driverSource.get();
					}
				}
				finally
				{
					Props.release();
				}
				// A null project becomes NoInstanceAvailableException, so nothing is handed to the
				// target.
				Project projectResult = ProjectTools.createProject(driver);
				
				if(projectResult == null)
				{
					throw new NoInstanceAvailableException();
				}
				
				return projectResult;
			}
		};
		
		final GeneralConfig config = PCR.getGeneralConfig().get();
		// Default directory for both the save and open file choosers.
		final File defaultDirectory = config
				.pathAsFile(config.defaultProjectDirectory().get());

		List<FileSaver<Project>> fileSavers = new LinkedList<FileSaver<Project>>();
		fileSavers.addAll(PCR.fileSavers());
		
		// Shared by both save actions; only a non-exporter save clears runAndNotSaved, so an
		// export alone does not count as saving the run.
		SaveCommittedAction<Project> saveCommittedAction = new SaveCommittedAction<Project>()
		{
			@Override
			public void saveCommitted(Project instance, FileSaver<? super Project> saver) {
				//set this to false.
				if(!saver.isExporter())//if not export
				{
					instance.experiment().get().run().get().runAndNotSaved().set(false);
				}
			}
		};
		
		// Save and save as share savers, source, directory, path tracking and committed action,
		// and differ only in the final flag.
		final SaveAsFromSourceAction<Project> saveAsAction = 
				SaveAsFromSourceAction.create(fileSavers, selectedProjectSource, defaultDirectory, pathTracking, false);
		saveAsAction.setSaveCommittedAction(saveCommittedAction);
		
		//For regular save
		final SaveAsFromSourceAction<Project> saveAction = 
				SaveAsFromSourceAction.create(fileSavers, selectedProjectSource, defaultDirectory, pathTracking, true);
		saveAction.setSaveCommittedAction(saveCommittedAction);

		//Will open any loaded Projects into the Workspace
		MultiTarget<Project> target = 
				new MultiTarget<Project>()
		{	
			// Per-batch state: fusion is chosen in prepareForNInstances, nInstances is the
			// announced count, and projects buffers loaded projects while fusing.
			protected boolean fusion;
			protected int nInstances;
			protected List<Project> projects = new LinkedList<Project>();
			
			@Override
			public void put(Project instance) {
				
				if(fusion)
				{
					// Each project loaded for fusion has its analyses disposed and cleared before
					// buffering; null instances are still buffered and skipped when fusing.
					if(instance != null)
					{
						Props.acquire();
						try
						{
							for(Analysis analysis : instance.analyses().get())
							{
								analysis.dispose();
							}
							
							instance.analyses().get().clear();
							
							System.gc();
						}
						finally
						{
							Props.release();
						}
					}
					projects.add(instance);
					if(projects.size() == nInstances)
					{
					}
				}
				else
				{
					Props.acquire();
					try
					{
						// Non-fusion path: a project whose tracked file matches the file of an
						// already open project is rejected with a RuntimeException and is not
						// added. A project with no tracked file skips this check.
						CList<Project> list = model.value().get().projects().get();
						
						File openedFile = pathTracking.get(instance);
						if(openedFile != null)
						{
							for(Project project : list)
							{
								if(openedFile.equals(pathTracking.get(project)))
								{
									//we found a project that corresponds to that file. We cannot open it.
									throw new RuntimeException(Messages.getString("PotatoWorkspaceViewFactory.file_already_open_message1") + 
											openedFile + 
											Messages.getString("PotatoWorkspaceViewFactory.file_already_open_message2"));
								}
							}
						}
						
						// After the add, the new project is last, so selecting size() - 1 selects
						// it, e.g. index 2 when three projects are open.
						list.add(instance);

						//select the opened project
						projectDropDownView.reference().selection().set(((CList<Project>) projectsProp.get()).size() - 1);
						
						
						//if the setting shouldBeSavedImmediately is true, we display a dialog to warn the user to save
						if(instance.shouldBeSavedImmediately().get())
						{
							// The project is marked saved at once; the confirm dialog is queued
							// with invokeLater so it appears after put returns and the lock is
							// released, and a yes clears runAndNotSaved and runs save as.
							instance.notifySaved();
							//in this case, we consider the run saved

							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {

									if(JOptionPane.showConfirmDialog(null, 
											Messages.getString("PotatoWorkspaceViewFactory.recommend_save_USB_run_message"),
											Messages.getString("PotatoWorkspaceViewFactory.recommend_save_USB_run_title"),
											JOptionPane.YES_NO_OPTION) 
											== JOptionPane.YES_OPTION)
									{
										instance.experiment().get().run().get().runAndNotSaved().set(false);
										saveAsAction.save(instance);
									}
								}
							});
						}
					}
					finally
					{
						Props.release();
					}
				}
			}

			@Override
			public void prepareForNInstances(int nInstances) {
				
				// Clears the buffer from any earlier batch. Only with more than one file and
				// fusion enabled in settings is the user asked; result 1 is the second option,
				// "fuse", while 0, cancel or closing the dialog (-1) open the files separately.
				projects.clear();
				
				if(nInstances > 1)
				{
					//dialog to ask whether the files should be opened separately or fused
					if(PCR.settings().enableRunFusionOnMultipleFileOpen())
					{
						Object[] options = {
								Messages.getString("PotatoWorkspaceViewFactory.fusion_option_open_files1") + nInstances + Messages.getString("PotatoWorkspaceViewFactory.fusion_option_open_files2"),
								
								Messages.getString("PotatoWorkspaceViewFactory.fusion_option_fuse_files1") + nInstances + Messages.getString("PotatoWorkspaceViewFactory.fusion_option_fuse_files2")};
						int result = 
								JOptionPane.showOptionDialog(
										null, 
										Messages.getString("PotatoWorkspaceViewFactory.fusion_message"), 
										Messages.getString("PotatoWorkspaceViewFactory.fusion_title"), 
										JOptionPane.YES_NO_CANCEL_OPTION, 
										JOptionPane.QUESTION_MESSAGE, 
										null, 
										options, 
										options[1]);
						
						if(result == 1)
						{
							fusion = true;
						}
						else
						{
							fusion = false;
						}
					}
					else
					{
						fusion = false;
					}
				}
				
				this.nInstances = nInstances;
			}

			@Override
			public void NInstancesDone() {
				// Only a fusion batch needs work here; separately opened projects were already
				// added in put.
				if(fusion)
				{
					Props.acquire();
					try
					{
						//here is the code to fuse the file opened
						CList<Project> list = model.value().get().projects().get();
						
						//project to be added to the list in the end
						FusionProject fusedProject;
						
						String errorMessageFinal = "";//the error message that we return to the user if our try to fuse some files did not work.
						String fusedNotesFinal = "";//the html version of the notes
						
						// implementation of the project fusion
						fusedProject = FusionProject.createFusionProject(new LinkedList<Project>());
						
						
						int actualProjectNumber = 0;
						for(Project project : projects)
						{
							if(project != null)
							{
								
								// Already fused projects and projects whose run is not
								// AFTER_EXECUTION are rejected, each appending its own message to
								// the error text.
								if(project instanceof FusionProject)
								{
									errorMessageFinal += Messages.getString("PotatoWorkspaceViewFactory.fusion_error_already_fused_message1") + project.name().get() + Messages.getString("PotatoWorkspaceViewFactory.fusion_error_already_fused_message2");
								}
								else
								{
									if(project.experiment().get().run().get()
											.state().get() != RunState.AFTER_EXECUTION)
									{
										errorMessageFinal += Messages.getString("PotatoWorkspaceViewFactory.fusion_error_not_run_yet_message1") + project.name().get() + Messages.getString("PotatoWorkspaceViewFactory.fusion_error_not_run_yet_message2");
									}
									else
									{
										fusedProject.projects().get().add(project);
										
										// Notes are numbered by accepted projects only, e.g. the
										// second accepted project named A with run id R7 gives
										// "<h1>2. A</h1><h3>R7</h3>" followed by its notes, with
										// each line break turned into <br>.
										fusedNotesFinal += "<h1>" + (actualProjectNumber+1) + ". " + project.name().get() + "</h1>" + "<h3>" + 
												project.experiment().get().run().get()
												.id().get() + "</h3>" +
												project.notes().get().replaceAll("(\r\n|\n)", "<br>") +
												"<br><br>";
										
										// The source project's notes are emptied, so the text now
										// lives only in the fused project.
										project.notes().set("");
										
										actualProjectNumber++;
									}
								}
							}
						}
						
						fusedProject.notes().set("<html>" + fusedNotesFinal + "</html>");
						
						// The fused project is added and selected only when at least one project
						// was accepted; otherwise a no-valid-files message is appended.
						if(fusedProject.projects().get().size() > 0)
						{
							list.add(fusedProject);
							
							//select the opened project
							projectDropDownView.reference().selection().set(((CList<Project>) projectsProp.get()).size() - 1);
						}
						else
						{
							errorMessageFinal += Messages.getString("PotatoWorkspaceViewFactory.fusion_error_no_valid_files");
						}
						
						if(!errorMessageFinal.isEmpty())
						{
							// Copied into a final local for the Runnable; the message dialog is
							// shown later on the event thread, after the lock is released.
							final String errorMessageFinal1 = errorMessageFinal;
							SwingUtilities.invokeLater(new Runnable() {
								@Override
								public void run() {
									JOptionPane.showMessageDialog(null, errorMessageFinal1);
								}
							});
						}
						
						projects.clear();
					}
					finally
					{
						Props.release();
						// Resetting fusion here means the next batch starts in non-fusion mode
						// unless prepareForNInstances chooses fusion again.
						fusion = false;
						
						//clean memory
						System.gc();
					}
				}
			}
		};

		// New and open both route projects through the same target; open uses the registered file
		// loaders and a multi-directory chooser.
		NewToTargetAction<Project> newAction = 
				NewToTargetAction.create(newProjectSource, target);

		OpenIterableToTargetAction<Project> openAction = 
				OpenIterableToTargetAction.create(PCR.fileLoaders(), target, defaultDirectory, pathTracking, MultiDirectoryFileChooser.<Project>source());
		
		//Put all of the actions into buttons
		JButton newButton = new JButton(newAction);
		JButton openButton = new JButton(openAction);
		JButton saveAsButton = new JButton(saveAsAction);
		JButton saveButton = new JButton(saveAction);
		
		
		
		final JButton closeButton = new JButton(Messages.getString("PotatoWorkspaceViewFactory.close_button"), CLOSE_ICON);
		closeButton.addActionListener(
				new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reads the project at the drop-down index under the lock; a null or -1 selection
				// leaves project null. tryToClose runs after the lock is released and gets
				// saveAction for saving before closing.
				Project project = null;
				CList<Project> projectList = null;
				
				Props.acquire();
				try {
					Workspace workspace = model.value().get();
					if(workspace != null) {
						projectList = workspace.projects().get();
						if(projectList != null) {
							Integer selection = projectDropDownView.reference().selection().get();
							if(selection != null && selection != -1)
							{
								project = projectList.get(selection);
							}
						}
					}
				}
				finally
				{
					Props.release();
				}
				
				
				WorkspaceViewFactory.tryToClose(projectList, project, saveAction);
			}
		});

		
		//Views for editing the currently selected Project
		//We show a different/flexible view for the currently selected object
		JView selectedProjectView = 
				PCR.makeFlexibleView(
						selectedProjectRef, 
						Messages.getString("PotatoWorkspaceViewFactory.no_experiment_selected"));
		// Transparent so the background of the enclosing panel shows through.
		selectedProjectView.getComponent().setOpaque(false);
		views.add(selectedProjectView);

		// Header grid: labels and drop-down on the left, buttons in columns 6 to 16, column 17
		// absorbs spare width, and column 18 holds the image; rows 1 and 3 are 4px padding.
		FormLayout layout =new FormLayout(
				"20dlu, right:pref, 3dlu, fill:100dlu:grow, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref," +
				"	fill:0dlu:grow, pref, 4px", 
				"4px, fill:pref, 4px");
		
		// Buttons in columns 6, 8, 10, 12 and 14 get equal widths; the configuration button in
		// column 16 is outside the group.
		layout.setColumnGroups(new int[][]{{6, 8, 10, 12, 14}});
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		
		builder.nextColumn();
		
		JLabel imagePotatoLabel = new JLabel(new ImageIcon(PotatoWorkspaceViewFactory.class.getResource("PecanHeaderImage.png")));
		
		builder.add(new JLabel(Messages.getString("PotatoWorkspaceViewFactory.open_experiments_header")), cc.xy(2,2));
		builder.add(projectDropDownView.getComponent(), cc.xy(4, 2));
		builder.add(newButton, cc.xy(6, 2));
		builder.add(openButton, cc.xy(8, 2));
		builder.add(saveButton, cc.xy(10, 2));
		builder.add(saveAsButton, cc.xy(12, 2));
		builder.add(closeButton, cc.xy(14, 2));
		builder.add(configButton, cc.xy(16, 2));
		
		// The image spans all three rows, including both padding rows.
		builder.add(imagePotatoLabel, cc.xywh(18, 1, 1, 3));
		
		JPanel workspacePane = builder.getPanel();
		workspacePane.setOpaque(true);
		workspacePane.setBackground(PotatoColors.workspaceHeaderPanel());

		// One column; the header row, a zero gap, then the project editor row, which takes the
		// remaining height.
		FormLayout outerLayout =new FormLayout(
				"fill:50dlu:grow", 
				"fill:pref, 0dlu, " +
				"		fill:pref:grow");
		DefaultFormBuilder outerBuilder = new DefaultFormBuilder(outerLayout);

		outerBuilder.append(workspacePane);
		outerBuilder.nextRow();

		selectedProjectView.getComponent().setBorder(Borders.DLU4_BORDER);
		outerBuilder.append(selectedProjectView.getComponent());
		
		JPanel outerPanel = outerBuilder.getPanel();
		outerPanel.setBackground(PotatoColors.paneDarkest());
		
		// Bundles the sub-views with the outer panel as the single returned view.
		return new CompositeView<>(views, outerPanel, false);
	}
}
