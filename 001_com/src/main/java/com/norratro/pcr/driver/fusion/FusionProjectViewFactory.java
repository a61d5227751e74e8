/*
 * Builds the Swing editor for a Project: a fixed-width chooser of tab buttons and an analysis list
 * on the left, and on the right a card stack of project summary, run settings, profile, data,
 * samples and analysis panels above a notification view. makeView derives experiment, run, sample,
 * dye and layout references from the one project reference by property paths. It then creates each
 * sub-view, records it in a shared dispose list and adds its component to a Cards container under
 * a tab-name key. makeChooser builds buttons that show the card with the same key. Everything is
 * returned as a CompositeView holding the body panel and the list of views to dispose.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.analysis.AnalysisRenderer;
import com.norratro.pcr.view.analysis.AnalysisViewFactory;
import com.norratro.pcr.view.experiment.ExperimentProfileViewFactory;
import com.norratro.pcr.view.experiment.ProjectNotificationAndControlViewFactory;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.wells.SampleData;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.LinkedList;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.table.TableModel;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.list.selection.impl.MultiSelectionReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.Cards;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.JTabBorder;
import org.tornetro.ui.impl.JTabButton;
import org.tornetro.ui.impl.PaneBottom;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.InsertionOrderIterableSet;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.SingleSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Create a view for editing a Project
 */
public class FusionProjectViewFactory {

	/** Fixed name for experiment */
	private static final String PROJECT = PCRViewUtils.tabExperiment;
	/**
	 * Each tab name is both the key a component is stored under in cards and the text of the
	 * button whose listener calls cards.show with it, so one constant must be used for both sides.
	 */
	private static final String PROFILE = PCRViewUtils.tabProfile;
	private static final String DATA = PCRViewUtils.tabData;
	private static final String SAMPLES = PCRViewUtils.tabSamples;
	private static final String ANALYSIS = PCRViewUtils.tabAnalysis;
	private static final String SETTINGS = PCRViewUtils.tabRunSettings;

	/**
	 * Icons are looked up once at class load. Project, analysis and settings icons come from the
	 * shared view icon factory by category and name; the others come from the PCR icon set.
	 */
	private static final Icon PROJECT_ICON = Views.getIconFactory().getIcon(
			IconFactory.IconSize.SMALL, "devices", "drive-removable-media");
	private static final Icon PROFILE_ICON = PCRIcons.getIcon(IconFactory.IconSize.SMALL,
			"pcr", "profile");
	private static final Icon DATA_ICON = PCRIcons.getIcon(IconFactory.IconSize.SMALL,
			"pcr", "data");
	private static final Icon SAMPLES_ICON = PCRIcons.getIcon(IconFactory.IconSize.SMALL,
			"pcr", "samples");
	private static final Icon ANALYSIS_ICON = Views.getIconFactory()
			.getIcon(IconFactory.IconSize.SMALL, "apps",
					"utilities-system-monitor");
	private static final Icon SETTINGS_ICON = Views.getIconFactory().getIcon(
			IconFactory.IconSize.SMALL, "categories", "preferences-system");

	/** Source for making default views */
	private static final JViewSource<Project> SOURCE = new JViewSource<Project>() {
		@Override
		public JView get(Reference<? extends Project> model) {
			// Every call builds a complete new editor through makeView, with its own sub-views and
			// dispose list.
			return makeView(model);
		}
	};

	/**
	 * @return source which builds default view
	 */
	public static final JViewSource<Project> source() {
		// Returns the same shared source instance on every call.
		return SOURCE;
	}
	
	
	/**
	 * Read-only row for the run settings table, holding values copied out of a project when the
	 * row list is calculated. runIndex is zero-based for sub-projects of a FusionProject and -1
	 * for a plain project.
	 */
	static class RunSettingsDescription extends BeanDefault {
		/** Index of the run */
		private final Prop<Integer> runIndex;

		/** Name of the run */
		private final Prop<String> runName;
		
		/** The actual description */
		private final Prop<String> description;
		
		public RunSettingsDescription(String runName, String description, int runIndex) {
			this.runName = create("runName", runName);
			this.description = create("description", description);
			this.runIndex = create("runIndex", Integer.valueOf(runIndex));
		}
		
		public Prop<String> runName() {
			return runName;
		}
		
		public Prop<String> description() {
			return description;
		}

		public Prop<Integer> runIndex() {
			return runIndex;
		}
		
		
	}

	/**
	 * Builds the run settings card: a read-only table with one row per run, wrapped in a scroll
	 * pane inside a titled card, returned as a CompositeView that holds the table view for
	 * disposal.
	 */
	private static JView makeRunSettingsView(final Reference<? extends Project> model) {
		
		final List<View> viewsToDispose = new LinkedList<View>();
		
		// The row list is calculated on model through the Source below. Each evaluation builds a
		// fresh list of new row beans rather than updating the old ones.
		Prop<CList<RunSettingsDescription>> descriptions =
			Props.calculatedListOn(RunSettingsDescription.class, "settings", model).returning(new Source<List<RunSettingsDescription>>() {
				@Override
				public List<RunSettingsDescription> get()
						throws NoInstanceAvailableException {
					List<RunSettingsDescription> descriptions = new LinkedList<RunSettingsDescription>();
					// With no reference value or no project, the list stays empty and the table
					// shows no rows.
					if(model.value() != null && model.value().get() != null) {
						Project project = model.value().get();
						if(project instanceof FusionProject) {
							int projectNumber = 0;
							// Example: a fusion project with sub-projects A, B and C yields rows
							// with runIndex 0, 1 and 2, shown as 1, 2 and 3 in the first column.
							for(Project subProject : ((FusionProject)project).projects().get()) {
								// Each sub-project's experiment run is cast to Run to reach its
								// settings description. The chain expects experiment, run and
								// settings to be present at every level.
								descriptions.add(new RunSettingsDescription(subProject.name().get(), ((Run)subProject.experiment().get().run().get()).settings().get().description().get(), projectNumber++));
							}
						} else {
							// A plain project gives a single row with an empty run name and index
							// -1, which the first column displays as 0.
							descriptions.add(new RunSettingsDescription("", ((Run)project.experiment().get().run().get()).settings().get().description().get(), -1));
						}
						
					}
					return descriptions;
				}});
		
		// Row selection is kept in an Integer set property, so several rows can be selected
		// together for copying.
		MultiSelectionListTableView<RunSettingsDescription> descriptionTable = 
				MultiSelectionListTableView.create(
						new MultiSelectionReferenceDefault<RunSettingsDescription>(descriptions, Props.createSet(Integer.class, "settingSelection")), //$NON-NLS-1$
						new TableRowView<RunSettingsDescription>() {

					@Override
							public int getColumnCount() {
								// Three columns: run number, run name and the settings
								// description.
								return 3;
							}

							@Override
							public boolean isEditable(RunSettingsDescription row,
									int column) {
								// No cell is editable, so setColumn is never expected to be
								// reached and ignores its value.
								return false;
							}

							@Override
							public Class<?> getColumnClass(int column) {
								switch(column) {
								// Column 0 is declared Integer to match the boxed int that
								// getColumn returns for it; the other two columns hold strings.
								case 0: return Integer.class;
								default: return String.class;
								}
							}

							@Override
							public String getColumnName(int column) {
								switch(column) {
								case 0: return Messages.getString("FusionProjectViewFactory.col_number_hash");
								case 1: return Messages.getString("FusionProjectViewFactory.col_run");
								case 2: return Messages.getString("FusionProjectViewFactory.col_settings");
								}
								return ""; //$NON-NLS-1$
							}

							@Override
							public Object getColumn(RunSettingsDescription row,
									int column) {
								switch(column) {
								// Adds one to turn the zero-based runIndex into the run number
								// shown to the user.
								case 0: return row.runIndex().get() + 1;
								case 1: return row.runName().get();
								case 2: return row.description().get();
								}
								return null;
							}

							@Override
							public void setColumn(RunSettingsDescription row,
									int column, Object value) {
								//Do nothing
							}

							@Override
							public void addListener(TableRowViewListener body) {}

							@Override
							public void removeListener(TableRowViewListener body) {}

							@Override
							public void dispose() {/*nothing */}

				},
				new ColumnLayout() {
					@Override
					public Iterable<ColumnInfo> layout(TableModel model) {
						List<ColumnInfo> columns = new LinkedList<ColumnInfo>();
						
						columns.add(new ColumnInfoDefault(0,30,30,40)); //run #
						columns.add(new ColumnInfoDefault(1,200, 200, 400)); //run name
						columns.add(new ColumnInfoDefault(2,200, 200, 40000)); //the meat
						return columns;
					}
				}, false, "", 0); //$NON-NLS-1$
		
		// Kept in the list so the table is disposed together with the returned composite.
		viewsToDispose.add(descriptionTable);
		
		// Lets the user copy selected rows with Ctrl+C while the table has focus.
		enableCSVCopyForTable(descriptionTable.getComponent());
		
		List<CardComponent> cards = new LinkedList<CardComponent>();
		cards.add(new CardComponent(new JScrollPane(descriptionTable.getComponent()), Messages.getString("FusionProjectViewFactory.settings_summary"))); //$NON-NLS-1$

		JComponent container = CardsBuilder.build(cards);
		
		return new CompositeView(viewsToDispose, container, false);
	
	}
	
	/**
	 * Registers a Ctrl+C action on the table that copies the selected rows to the system clipboard
	 * as tab-separated text, with each cell in double quotes. The binding uses WHEN_FOCUSED, so it
	 * fires only while the table itself has keyboard focus.
	 */
	private static void enableCSVCopyForTable(final JTable table) {
		KeyStroke keyStrokeCopy = KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK,false);
		
		table.registerKeyboardAction(new ActionListener() {
			  public void actionPerformed(ActionEvent e) {
			    // The command string checked here is the "Copy" command passed to
			    // registerKeyboardAction below, so a key press from this binding always passes the
			    // test.
			    if (e.getActionCommand().equals("Copy")) { //$NON-NLS-1$
			    	/* Pick out the selected elements */
			      int numrows=table.getSelectedRowCount();
			      int[] rowsselected=table.getSelectedRows();
			      // With no rows selected, nothing is written and the clipboard keeps its previous
			      // contents.
			      if (numrows > 0) {
			      StringBuffer sbf=new StringBuffer();
			      // Loop through the selected rows and columns, creating a properly formatted Excel string
			      for (int row : rowsselected)
			      {
			        for (int j=0;j<table.getColumnCount();j++)
			        {
			          Object value = table.getValueAt(row, j);
			          if (value != null) {
			        	  // Embedded quotes are doubled. Example: cells 2, Run B and say "hi"
			        	  // become "2", tab, "Run B", tab, "say ""hi""". A null cell adds neither
			        	  // a value nor its tab separator, so later cells in that row shift left.
			        	  sbf.append('"' + value.toString().replaceAll("\"", "\"\"") + '"'); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
			        	  if (j< table.getColumnCount() - 1) {
			        		  sbf.append('\t'); 
			        	  }
			          }
			        }
			        // Compares row indices, not positions, so the newline is left out only after
			        // the last selected row.
			        if (row!= rowsselected[rowsselected.length - 1]) { //Omit final newline;
			        	sbf.append('\n'); 
			        }
			      }

			      StringSelection stSel  = new StringSelection (sbf.toString());
			      Clipboard system = Toolkit.getDefaultToolkit ().getSystemClipboard ();
			      // The selection object also acts as clipboard owner, so no separate owner object
			      // is needed.
			      system.setContents (stSel, stSel);
			      }
			      }
			  } 
			},
			"Copy", //$NON-NLS-1$
			keyStrokeCopy,JComponent.WHEN_FOCUSED);
		
	}
	
	
	/**
	 * Create default view for a project
	 * 
	 * @param model
	 *            project
	 * @return view
	 */
	public static JView makeView(
			final Reference<? extends Project> model) {
		// Collects every sub-view created below so that disposing the returned composite can reach
		// each of them.
		List<View> viewsToDispose = new LinkedList<View>();

		JPanel mainPanel = new JPanel(new HidingComboLayout());
		
		//Make reference to the current experiment; anything based off this will be based off the top-level experiment. 
		final Reference<Experiment> experiment = PathPropBuilder.fromRef(
				Experiment.class, model).toRef(Project.toExperiment);
		
		//Make reference to the current run
		Reference<Run> run = PathPropBuilder.fromRef(Run.class, model)
				.via(Project.toExperiment).toRef(Experiment.toRun);
		
		// Well selection shared with the samples view, with an insertion-ordered set as its value.
		// The "Do not undo" metadata is attached to the set's features.
		Prop<? extends CCollection<Integer>> selectedWellIndices = InsertionOrderIterableSet.makeProp("wellIndices");
		selectedWellIndices.get().features().putMetadata("Do not undo");
		
		Cards cards = new Cards();
		viewsToDispose.add(cards);
		
		List<FileSaver<Project>> actions = new LinkedList<FileSaver<Project>>();
		actions.add(PCR.fileSaver());
		
		// Each card follows the same steps: build the view, add it to the dispose list, then add
		// its component to cards under its tab name.
		JView projectView = PCR.makeProjectSummaryFlexibleView(model);
		viewsToDispose.add(projectView);
		cards.addComponent(PROJECT, projectView.getComponent());
		
		JView settingsView = makeRunSettingsView(model);
		viewsToDispose.add(settingsView);		
		
		ViewUtils.outerise(settingsView.getComponent());
		cards.addComponent(SETTINGS, settingsView.getComponent());
		
		JView profileView = ExperimentProfileViewFactory.makeView(experiment);
		viewsToDispose.add(profileView);
		cards.addComponent(PROFILE, profileView.getComponent());
		
		JView runView = FusionExperimentRunViewFactory.makeView(experiment);
		viewsToDispose.add(runView);
		cards.addComponent(DATA, runView.getComponent());
		
		// The samples view gets the experiment's sample data, the run's available dyes and the
		// run's layout, each reached by a path from the project, plus the shared well selection.
		JView listView = PCR.makeSampleDataFlexibleView(PathPropBuilder
				.fromRef(SampleData.class, model)
				.via(Project.toExperiment)
				.toRef(Experiment.toSampleData),
				PathPropBuilder.listFromRef(Dye.class, model)
				.via(Project.toExperiment)
				.via(Experiment.toRun)
				.to(Run.toAvailableDyes),
				selectedWellIndices,
				PathPropBuilder.fromRef(Layout.class, model)
				.via(Project.toExperiment)
				.via(Experiment.toRun)
				.toRef(Run.toLayout),-1);
		viewsToDispose.add(listView);
		cards.addComponent(SAMPLES, listView.getComponent());
		
		//Make the list of analyses
		ListAndSelectionAndValueReference<Analysis> analysisSelectionAndValue =
			new ListAndSelectionAndValueReferenceDefault<Analysis>(Analysis.class, PathPropBuilder
				.listFromRef(Analysis.class, model)
				.toRef(Project.toAnalyses).value());
		//Make a View for the list of analyses
		TableRowViewDirect<Analysis> rowView = new TableRowViewDirect<Analysis>(
				Analysis.class, "");
		// Single-selection table over the project's analyses. Its selection lives in
		// analysisSelectionAndValue, which the chooser's add and delete buttons also work on.
		SingleSelectionListTableView<Analysis> analysisListView = new SingleSelectionListTableView<Analysis>(
				analysisSelectionAndValue, rowView);
		// No header, and 80-pixel rows leave room for the icon and HTML content drawn by the
		// analysis renderer.
		analysisListView.removeHeader();
		analysisListView.setDefaultRenderer(Analysis.class,
				new IconAndHTMLCellRenderer(AnalysisRenderer.get()));
		analysisListView.setRowHeight(80);
		// The analysis card is built on the selected value of the analysis list, so the analysis
		// it shows follows the row chosen in the chooser.
		JView analysisView = AnalysisViewFactory.makeView(ReferenceDefault
				.create(analysisSelectionAndValue.selectedValue()));
		viewsToDispose.add(analysisView);
		cards.addComponent(ANALYSIS, analysisView.getComponent());

		
		/*
		 * Handle layout: cards are in the center and notificationView is
		 * below them
		 */
		
		JView notificationView = ProjectNotificationAndControlViewFactory
				.makeView(model);
		viewsToDispose.add(notificationView);
		
		// One growing column. The cards row grows, a 7dlu gap follows, and notifications sit at
		// preferred height underneath.
		FormLayout rightSideLayout = new FormLayout(
				"fill:pref:grow", //$NON-NLS-1$
				"fill:pref:grow, 7dlu, pref"); //cards, notifications //$NON-NLS-1$ //$NON-NLS-2$
		DefaultFormBuilder rightSideBuilder = new DefaultFormBuilder(rightSideLayout);
		rightSideBuilder.setDefaultDialogBorder();
		rightSideBuilder.append(cards.getComponent());
		rightSideBuilder.nextRow();
		rightSideBuilder.append(notificationView.getComponent()); 
		
		JPanel rightSide = rightSideBuilder.getPanel();
		
		ViewUtils.outerise(rightSide);
		
		// Border drawn on the left edge next to the chooser, with its highlight alpha set to zero.
		JTabBorder border = new JTabBorder(SwingConstants.LEFT);
		border.setHighlightAlpha(0);
		mainPanel.setBorder(border);
		mainPanel.setOpaque(false);
		mainPanel.add(rightSide, BorderLayout.CENTER);
		// Passed to the list buttons as the deletion target; each analysis it receives is
		// disposed.
		Target<Analysis> target = new Target<Analysis>() {
			@Override
			public void put(Analysis value) {
				value.dispose();
			}
		};
		// New analyses for the add button are made from the top-level experiment by the PCR
		// analysis source.
		JComponent chooser = makeChooser(cards, viewsToDispose, analysisListView, 
				analysisSelectionAndValue, PCR.makeAnalysisSource(experiment),
				target);
		chooser.setOpaque(false);
		
		// Two columns: the chooser at its preferred width, no gap, then the main panel taking all
		// remaining width.
		FormLayout formlayout = new FormLayout("pref, 0dlu, fill:pref:grow", "fill:pref:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(formlayout);
		
		builder.append(chooser);
		builder.append(mainPanel);
		
		JComponent body = builder.getPanel();
		body.setOpaque(false);

		// The composite pairs the body with every view collected above.
		return new CompositeView<JComponent>(viewsToDispose, body, false); 
	}

	private static JTabButton makeTabButton(final String panelName, Icon icon, ButtonGroup group, final Cards cards) {
		// Standard tabs use 13-pixel offsets on both sides; the analysis tab passes its own left
		// offset instead.
		return makeTabButton(panelName, icon, group, cards, 13, 13);
	}
	
	private static JTabButton makeTabButton(final String panelName, Icon icon, ButtonGroup group, final Cards cards, int leftOffset, int rightOffset) {
		// The panel name is also the button text, so a button's label and the card key it shows
		// always match.
		JTabButton panelButton = new JTabButton(panelName, icon, leftOffset, rightOffset);
		panelButton.setHighlightAlpha(0);
		panelButton.setFont(panelButton.getFont().deriveFont(java.awt.Font.BOLD));
		panelButton.setHorizontalAlignment(SwingConstants.LEFT);
		
		// Adding the button to the group keeps only one tab button selected at a time.
		group.add(panelButton);
		
		panelButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cards.show(panelName);
			}
			
		});
		
		return panelButton;
	}
	
	/**
	 * Make the left side chooser
	 * @param cards cards
	 * @param viewsToDispose list to which any new views should be added so their memory can be freed later
	 * @param analysisListView existing view of list of analyses
	 * @param ref reference to selected analysis
	 * @param source source for making analysis
	 * @param target target for deleting analysis
	 * @return chooser panel
	 */
	private static JComponent makeChooser(
			final Cards cards,
			List<View> viewsToDispose,
			JView analysisListView, 
			final ListAndSelectionAndValueReference<Analysis> ref,
			Source<Analysis> source,
			Target<Analysis> target) {
		
		//Make button group
		final ButtonGroup group = new ButtonGroup();

		//Make the buttons
		JTabButton projectButton = makeTabButton(PROJECT, PROJECT_ICON, group, cards);
		JTabButton settingsButton = makeTabButton(SETTINGS, SETTINGS_ICON, group, cards);
		JTabButton profileButton = makeTabButton(PROFILE, PROFILE_ICON, group, cards);
		JTabButton dataButton = makeTabButton(DATA, DATA_ICON, group, cards);
		JTabButton samplesButton = makeTabButton(SAMPLES, SAMPLES_ICON, group, cards);
		final JTabButton analysisButton = makeTabButton(ANALYSIS, ANALYSIS_ICON, group, cards, 5, 13);
		// A click in the analysis list does not go through a tab button's action. This listener
		// therefore switches to the Analysis card and marks its button selected so the button
		// state matches the visible card.
		analysisListView.getComponent().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				cards.show(ANALYSIS);
				analysisButton.setSelected(true);
			}
		});
		
		// Add and delete buttons working on the analysis list reference: new entries come from
		// source, and removed ones are handed to target.
		JView addOrDeleteView = ListButtonsViewFactory.makeView(ref, source, target, false);
		viewsToDispose.add(addOrDeleteView);
		
		FormLayout analysisPanelLayout = new FormLayout(
				"fill:10dlu:grow", //Selector is just this //$NON-NLS-1$
				"pref, 3dlu, fill:pref:grow, 3dlu, pref, 5dlu"); //Label, table: grow, buttons //$NON-NLS-1$ //$NON-NLS-2$
		
		JScrollPane analysisTablePanel = new JScrollPane(analysisListView.getComponent());
		//Set preferred size to miniscule; we want it to be scrollable
		analysisTablePanel.setPreferredSize(new Dimension(10,10));
		
		DefaultFormBuilder analysisPanelBuilder = new DefaultFormBuilder(
				analysisPanelLayout);
		// Empty label fills the first row as a spacer above the analysis table.
		analysisPanelBuilder.append(new JLabel());
		analysisPanelBuilder.nextRow();
		analysisPanelBuilder.append(analysisTablePanel);
		analysisPanelBuilder.nextRow();
		analysisPanelBuilder
				.append(addOrDeleteView.getComponent());
		
		JPanel analysisPanel = analysisPanelBuilder.getPanel();
		analysisPanel.setOpaque(false);
		
		JPanel analysisPanelHolder = new JPanel(new BorderLayout());
		PaneBottom analysisBottomBorder = new PaneBottom(0, false, false);
		analysisPanelHolder.setBorder(analysisBottomBorder);
		
		analysisPanelHolder.add(analysisPanel, BorderLayout.CENTER);
		
		// Sets the starting state. The Project card is shown directly because selecting the button
		// here does not fire its action listener, which is what would call cards.show.
		cards.show(PROJECT);
		projectButton.setSelected(true);
		
		
		
		// Fixed 200-pixel column with seven preferred-height rows, for the spacer label and six
		// tab buttons, then a growing row for the analysis panel.
		FormLayout selectorLayout = new FormLayout(
				"200px", //Selector is just this //$NON-NLS-1$
				"pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 0dlu, fill:pref:grow, 3dlu"); //option, space //$NON-NLS-1$ //$NON-NLS-2$
		
		DefaultFormBuilder selectorPanelBuilder = new DefaultFormBuilder(
				selectorLayout);
		selectorPanelBuilder.append(new JLabel());
		selectorPanelBuilder.nextRow();	
		selectorPanelBuilder.append(projectButton);
		selectorPanelBuilder.nextRow();
		selectorPanelBuilder.append(settingsButton);
		selectorPanelBuilder.nextRow();
		selectorPanelBuilder.append(profileButton);
		selectorPanelBuilder.nextRow();
		selectorPanelBuilder.append(dataButton);
		selectorPanelBuilder.nextRow();
		selectorPanelBuilder.append(samplesButton);
		selectorPanelBuilder.nextRow();
		selectorPanelBuilder.append(analysisButton);
		selectorPanelBuilder.nextRow();
		// The analysis list panel is placed last so it takes the growing row under the buttons.
		selectorPanelBuilder.append(analysisPanelHolder);
		
		JPanel selectorPanel = selectorPanelBuilder.getPanel();
		return selectorPanel;
	}

}
