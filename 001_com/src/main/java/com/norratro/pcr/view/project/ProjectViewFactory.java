/*
 * Builds the Swing view of a project, with a column of tab buttons on the left and a card panel on
 * the right holding the project overview, run settings, profile, data, samples and analysis pages.
 * makeView derives references from the project to its experiment, run and analyses, builds a view
 * for each page and adds it to a card under one of the label constants. makeChooser then wires a
 * button to each card by the same constants, so a card name and its button's action must stay
 * equal. Each sub-view, including the analysis list buttons made in makeChooser, goes into one
 * shared list that the returned CompositeView wraps. The analysis table is built in makeView but
 * placed inside the analysis button, and its selection drives the analysis card.
 */
package com.norratro.pcr.view.project;

import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.view.analysis.AnalysisRenderer;
import com.norratro.pcr.view.analysis.AnalysisViewFactory;
import com.norratro.pcr.view.experiment.ExperimentProfileViewFactory;
import com.norratro.pcr.view.experiment.ProjectNotificationAndControlViewFactory;
import com.norratro.pcr.view.run.ExperimentRunViewFactory;
import com.norratro.pcr.wells.SampleData;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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
import javax.swing.SwingConstants;

import org.joda.time.DateTime;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.Cards;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.JTabBorder;
import org.tornetro.ui.impl.JTabButton;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.PropViewFactory;
import org.tornetro.view.bean.impl.PropViewFactoryEditable;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.LabelView;
import org.tornetro.view.info.Completed;
import org.tornetro.view.info.Named;
import org.tornetro.view.info.Started;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.primitive.impl.StringTextFieldEditor;
import org.tornetro.view.table.impl.InsertionOrderIterableSet;
import org.tornetro.view.table.impl.SingleSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Factory for making views of {@link Project}s
 *
 */
public class ProjectViewFactory {

	/**
	 * Label for project view
	 */
	private static final String PROJECT = "Project";

	/**
	 * Label for profile view
	 */
	private static final String PROFILE = "Profile";

	/**
	 * Label for data view
	 */
	private static final String DATA = "Data";

	/**
	 * Label for samples view
	 */
	private static final String SAMPLES = "Samples";

	/**
	 * Label for analysis view
	 */
	private static final String ANALYSIS = "Analysis";

	/**
	 * Label for settings view
	 */
	private static final String SETTINGS = "Run Settings";

	/**
	 * Project icon
	 */
	private static final Icon PROJECT_ICON =
		Views
			.getIconFactory().getIcon(
				IconFactory.IconSize.SMALL,
				"devices",
				"drive-removable-media");

	/**
	 * Profile icon
	 */
	private static final Icon PROFILE_ICON =
		PCRIcons.getIcon(IconFactory.IconSize.SMALL, "pcr", "profile");

	/**
	 * Data icon
	 */
	private static final Icon DATA_ICON =
		PCRIcons.getIcon(IconFactory.IconSize.SMALL, "pcr", "data");

	/**
	 * Samples icon
	 */
	private static final Icon SAMPLES_ICON =
		PCRIcons.getIcon(IconFactory.IconSize.SMALL, "pcr", "samples");

	/**
	 * Analysis icon
	 */
	private static final Icon ANALYSIS_ICON =
		Views.getIconFactory().getIcon(
			IconFactory.IconSize.SMALL,
			"apps",
			"utilities-system-monitor");

	/**
	 * Settings icon
	 */
	private static final Icon SETTINGS_ICON =
		Views
			.getIconFactory().getIcon(
				IconFactory.IconSize.SMALL,
				"categories",
				"preferences-system");

	/**
	 * {@link PropViewFactory} to use for default views
	 */
	private static final PropViewFactory VIEW_FACTORY =
		new PropViewFactoryEditable();

	/**
	 * Source for views
	 */
	private static final JViewSource<Project> SOURCE =
		new JViewSource<Project>() {
			@Override
			public JView get(Reference<? extends Project> input) {
				// Delegates to makeView on every call, so each request builds a fresh, independent
				// view rather than sharing one.
				return makeView(input);
			}
		};

	/**
	 * @return source for views of {@link Project} references
	 */
	public static final JViewSource<Project> source() {
		// Returns the single shared source instance held in SOURCE.
		return SOURCE;
	}

	/**
	 * Make a view of a project, with a chooser for the different
	 * parts of the project
	 * 
	 * @param project {@link Project} to look at
	 * @return view
	 */
	public static JView makeView(Reference<? extends Project> project) {
		// Collects the views made here and in makeChooser, so the CompositeView returned at the
		// end holds them all; any new page view should be added to this list too.
		final List<View> views = new LinkedList<View>();

		// Reference to the description of the experiment and run properties
		// within the project
		Reference<Experiment> experimentRef =
			PathPropBuilder
				.fromRef(Experiment.class, project)
				.toRef(Project.toExperiment);
		// Path from the project through its experiment to the run; settingsView is built from the
		// whole Run this refers to.
		Reference<Run> runRef =
			PathPropBuilder
				.fromRef(Run.class, project)
				.via(Project.toExperiment)
				.toRef(Experiment.toRun);

		// Prop describing which wells are selected in the sample data table
		// not to be undo/redoable
		Prop wellIndicesProp =
			InsertionOrderIterableSet.makeProp("wellIndices");
		((CCollection) wellIndicesProp.get()).features().putMetadata("Do not undo");

		// Create cards to hold the various views we want to allow
		Cards cards = new Cards();
		// The cards are added before the page views so the composite also holds the container that
		// shows them.
		views.add(cards);
		// Project name editor made by the shared editable factory from the project's NAME
		// property.
		JView projectView = VIEW_FACTORY.viewFor(project, Project.NAME);
		views.add(projectView);

		// Driver name is the Named name of the run's summary, four steps down from the project:
		// experiment, run, summary, name.
		Reference<String> driverName =
			PathPropBuilder
				.fromRef(String.class, project)
				.via(Project.toExperiment)
				.via(Experiment.toRun)
				.via(Run.toSummary)
				.toRef(Named.toName);
		// The run fields are shown through LabelViews rather than editors.
		LabelView driverNameView = new LabelView(driverName);
		views.add(driverNameView);

		Reference<String> instrumentId =
			PathPropBuilder
				.fromRef(String.class, project)
				.via(Project.toExperiment)
				.via(Experiment.toRun)
				.toRef(Run.toId);
		LabelView instrumentIdView = new LabelView(instrumentId);
		views.add(instrumentIdView);

		Reference<RunState> runState =
			PathPropBuilder
				.fromRef(RunState.class, project)
				.via(Project.toExperiment)
				.via(Experiment.toRun)
				.toRef(Run.toState);
		LabelView runStateView = new LabelView(runState);
		views.add(runStateView);

		Reference<DateTime> runStartTime =
			PathPropBuilder
				.fromRef(DateTime.class, project)
				.via(Project.toExperiment)
				.via(Experiment.toRun)
				.toRef(Started.toStartTime);
		LabelView startTimeView = new LabelView(runStartTime);
		views.add(startTimeView);

		Reference<DateTime> runCompletionTime =
			PathPropBuilder
				.fromRef(DateTime.class, project)
				.via(Project.toExperiment)
				.via(Experiment.toRun)
				.toRef(Completed.toCompletionTime);
		LabelView completionTimeView = new LabelView(runCompletionTime);
		views.add(completionTimeView);

		JView notesView =
			StringTextFieldEditor.create(project, Project.NOTES, true);
		views.add(notesView);

		// Fifteen rows make six label and value pairs with 3dlu gaps, a wider 7dlu gap before the
		// notes separator, then a growing row for the notes editor; adding a field means adding a
		// pref and gap pair here.
		FormLayout layout =
			new FormLayout(
				"right:pref, 3dlu, fill:10dlu:grow",
				"pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 7dlu, pref, 3dlu, fill:10dlu:grow");

		// Add to the layout
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		// The labels fall in the right-aligned first column and the values in the growing third
		// column, across the 3dlu gap column.
		builder.append(new JLabel("Project Name:"));
		builder.append(projectView.getComponent());
		builder.nextRow();
		builder.append(new JLabel("Driver Name:"));
		builder.append(driverNameView.getComponent());
		builder.nextRow();
		builder.append(new JLabel("Instrument Id:"));
		builder.append(instrumentIdView.getComponent());
		builder.nextRow();
		builder.append(new JLabel("Run State:"));
		builder.append(runStateView.getComponent());
		builder.nextRow();
		builder.append(new JLabel("Run Start Time:"));
		builder.append(startTimeView.getComponent());
		builder.nextRow();
		builder.append(new JLabel("Run Completion Time:"));
		builder.append(completionTimeView.getComponent());
		builder.nextRow();
		// The separator takes the row after the wider 7dlu gap, setting the notes apart from the
		// run fields.
		builder.appendSeparator("Notes:");
		builder.nextRow();
		// A span of 3 covers label, gap and value columns, so the notes editor runs the full width
		// and fills the final growing row.
		builder.append(notesView.getComponent(), 3);

		// Make pane
		JPanel projectPanel = ViewUtils.groupPane("Project Overview", builder.getPanel());
		// The group pane is put inside a BorderLayout panel, whose default centre position
		// stretches it to fill the card.
		JPanel panel = new JPanel(new BorderLayout());
		panel.add(projectPanel);
		ViewUtils.outerise(panel);
		cards.addComponent(PROJECT, panel);

		// Run settings are built from the run reference alone, not from the experiment.
		JView settingsView = PCR.makeFlexibleView(runRef);
		views.add(settingsView);
		ViewUtils.outerise(settingsView.getComponent());
		cards.addComponent(SETTINGS, settingsView.getComponent());

		// Profile and data pages both take the experiment reference and find their own parts
		// within it.
		JView profileView = ExperimentProfileViewFactory.makeView(experimentRef);
		views.add(profileView);
		cards.addComponent(PROFILE, profileView.getComponent());

		JView dataView = ExperimentRunViewFactory.makeView(experimentRef);
		views.add(dataView);
		cards.addComponent(DATA, dataView.getComponent());

		// Sample data lives on the experiment, while the dyes and plate layout passed below come
		// from the run.
		Reference<? extends SampleData> sampleData =
			PathPropBuilder
				.fromRef(SampleData.class, project)
				.via(Project.toExperiment)
				.toRef(Experiment.toSampleData);
		// The samples view receives the sample data, the run's available dyes as a list, the
		// non-undoable well selection prop built above, and the run's layout.
		JView samplesView1 =
			PCR.makeSampleDataFlexibleView(sampleData, 
				PathPropBuilder
					.listFromRef(Dye.class, project)
					.via(Project.toExperiment)
					.via(Experiment.toRun)
					.to(Run.toAvailableDyes), 
				wellIndicesProp,
				PathPropBuilder
					.fromRef(Layout.class, project)
					.via(Project.toExperiment)
					.via(Experiment.toRun)
					.toRef(Run.toLayout),
				-1);
		views.add(samplesView1);
		cards.addComponent(SAMPLES, samplesView1.getComponent());

		Reference<CList<Analysis>> analyses =
			PathPropBuilder
				.listFromRef(Analysis.class, project)
				.toRef(Project.toAnalyses);
		// The list-and-selection holder is made from the analyses list value read at this point;
		// its selection feeds both the analysis card below and the add and remove buttons in the
		// chooser.
		ListAndSelectionAndValueReference<Analysis> setOfCurves =
			new ListAndSelectionAndValueReferenceDefault<Analysis>(Analysis.class,
				analyses.value());
		// The empty column name is never seen because the header is removed at once.
		TableRowViewDirect<Analysis> rv1 =
			new TableRowViewDirect<Analysis>(Analysis.class, "");
		SingleSelectionListTableView<Analysis> analysesTable =
			new SingleSelectionListTableView<Analysis>(setOfCurves, rv1);
		analysesTable.removeHeader();
		// Analysis cells are drawn with the analysis renderer's icon and HTML text, and the 40
		// pixel rows leave room for that larger cell content.
		analysesTable.setDefaultRenderer(Analysis.class, new IconAndHTMLCellRenderer(AnalysisRenderer.get(), true));
		analysesTable.setRowHeight(40);
		views.add(analysesTable);
		
		// View of analysis
		JView analysesView = AnalysisViewFactory.makeView(ReferenceDefault.create(setOfCurves.selectedValue()));
		views.add(analysesView);
		cards.addComponent(ANALYSIS, analysesView.getComponent());

		// Control view
		JView controlView = ProjectNotificationAndControlViewFactory.makeView(project);
		// The control view is not a card; it sits below the cards on every page.
		views.add(controlView);

		// Make the main layout
		FormLayout mainLayout =
			new FormLayout(
				"fill:pref:grow",
				"fill:pref:grow, 7dlu, pref");
		// The cards take the growing first row and the controls get their preferred height in the
		// last row, after a 7dlu gap.
		DefaultFormBuilder mainBuilder = new DefaultFormBuilder(mainLayout);
		mainBuilder.setDefaultDialogBorder();
		mainBuilder.append(cards.getComponent());
		mainBuilder.nextRow();
		mainBuilder.append(controlView.getComponent());

		// Make a panel for the bodies of the tab
		JPanel panel1 = mainBuilder.getPanel();
		ViewUtils.outerise(panel1);
		// The transparent body with a tab border is drawn as the page joined to the selected tab
		// button.
		JPanel body = new JPanel(new BorderLayout());
		body.setBorder(new JTabBorder());
		body.setOpaque(false);
		body.add(panel1);

		// Passed to makeChooser as the destination for analyses removed from the list, so each
		// removed analysis is disposed.
		Target<Analysis> closeFunction = new Target<Analysis>() {
			@Override
			public void put(Analysis t) {
				t.dispose();
			}};
		// Make a panel for the chooser
		JComponent choiceContainer =
			makeChooser(
				cards,
				views,
				analysesTable,
				setOfCurves,
				PCR.makeAnalysisSource(experimentRef),
				closeFunction,
				projectView);
		choiceContainer.setOpaque(false);

		// Make a pane for the overall view
		FormLayout outerLayout =
			new FormLayout("pref, 0dlu, fill:pref:grow",
				"fill:pref:grow");
		// The chooser takes its preferred width and the body grows into the rest, with a zero gap
		// so the tabs meet the body border.
		DefaultFormBuilder outerBuilder = new DefaultFormBuilder(outerLayout);
		outerBuilder.append(choiceContainer);
		outerBuilder.append(body);

		JPanel fullPanel = outerBuilder.getPanel();
		fullPanel.setOpaque(false);

		return new CompositeView<Object>(views, fullPanel, false);
	}

	/**
	 * Make a chooser for the view
	 * 
	 * @param cards cards shown by the chooser's buttons
	 * @param views receives the view of the analysis list buttons
	 * @param analysisView view for the analysis table that should be listened to
	 * for mouse clicks
	 * @param analysisSelection reference to the selection within analyses, for creating
	 * a new analysis 
	 * @param analysisSource source for new analyses
	 * @param analysisDestination receives analyses removed from the list
	 * @param projectView view of the project name
	 * @return chooser
	 */
	private static JComponent makeChooser(
		final Cards cards,
		final List<View> views,
		JView analysisView,
		ListAndSelectionAndValueReference<Analysis> analysisSelection,
		Source<Analysis> analysisSource,
		Target<Analysis> analysisDestination,
		JView projectView) {

		// The group keeps at most one tab button selected, so selecting one clears the highlight
		// on the others.
		ButtonGroup chooser = new ButtonGroup();
		
		// Buttons for project outline

		JLabel projectLabel = new JLabel(PROJECT, PROJECT_ICON, SwingConstants.LEFT);
		// Each tab button holds its label as a child component, and its action shows the card with
		// the same constant name.
		final JTabButton projectButton = new JTabButton();
		chooser.add(projectButton);
		projectButton.add(projectLabel);
		projectButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The name must match the one used in cards.addComponent in makeView, or no card
				// is found for it.
				cards.show(PROJECT);
			}});
		
		// Button for run settings
		JLabel settingsLabel =
			new JLabel(SETTINGS, SETTINGS_ICON, SwingConstants.LEFT);
		final JTabButton settingsButton = new JTabButton();
		chooser.add(settingsButton);
		settingsButton.add(settingsLabel);
		settingsButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cards.show(SETTINGS);
			}});

		JLabel profileLabel = new JLabel(PROFILE, PROFILE_ICON, SwingConstants.LEFT);
		final JTabButton profileButton = new JTabButton();
		chooser.add(profileButton);
		profileButton.add(profileLabel);
		profileButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cards.show(PROFILE);
			}});

		// Button for data
		JLabel dataLabel = new JLabel(DATA, DATA_ICON, SwingConstants.LEFT);
		final JTabButton dataButton = new JTabButton();
		chooser.add(dataButton);
		dataButton.add(dataLabel);
		dataButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cards.show(DATA);
			}});
		
		JLabel samplesLabel = new JLabel(SAMPLES, SAMPLES_ICON, SwingConstants.LEFT);
		final JTabButton samplesButton = new JTabButton();
		chooser.add(samplesButton);
		samplesButton.add(samplesLabel);
		samplesButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cards.show(SAMPLES);
			}});

		// Special button for analysis, to contain a mini-set too
		JLabel analysisLabel =
			new JLabel(ANALYSIS, ANALYSIS_ICON, SwingConstants.LEFT);
		// The analysis button gets no label of its own; the label goes into the panel added to it
		// further down.
		final JTabButton analysisButton = new JTabButton();
		chooser.add(analysisButton);

		// A click in the analysis table shows the analysis card and selects the analysis button
		// through the group, so the highlighted tab matches the card even when the click lands on
		// the table.
		analysisView.getComponent().addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				cards.show(ANALYSIS);
				analysisButton.setSelected(true);
			}});
		// Add and remove buttons for the analysis list: new entries come from analysisSource and
		// removed ones go to analysisDestination.
		JView analysisButtonsView2 =
			ListButtonsViewFactory
				.makeView(analysisSelection, analysisSource, analysisDestination, false);
		// The buttons view is added to the shared list so the returned composite holds it as well.
		views.add(analysisButtonsView2);
		FormLayout analysisTabLayout =
			new FormLayout("fill:10dlu:grow",
				"pref, 3dlu, fill:pref:grow, 3dlu, pref, 5dlu");
		JScrollPane analysisTableScroll =
			new JScrollPane(
				analysisView.getComponent());
		// A small preferred size stops the scroll pane from asking for the table's full height;
		// the fill:pref:grow row then gives it whatever height is left.
		analysisTableScroll.setPreferredSize(new Dimension(10,10));
		DefaultFormBuilder analysisTabBuilder =
			new DefaultFormBuilder(analysisTabLayout);
		analysisTabBuilder.append(analysisLabel);
		analysisTabBuilder.nextRow();
		analysisTabBuilder.append(analysisTableScroll);
		analysisTabBuilder.nextRow();
		analysisTabBuilder.append(analysisButtonsView2.getComponent());
		JPanel analysisChoosePanel = analysisTabBuilder.getPanel();
		analysisChoosePanel.setOpaque(false);
		// The analysis button holds its label, the scrolling table and the list buttons, so the
		// whole mini list sits inside the tab.
		analysisButton.add(analysisChoosePanel);
		analysisButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				cards.show(ANALYSIS);
			}});
		
		// The project card is shown and its button selected first, so the starting card and
		// highlighted tab agree.
		cards.show(PROJECT);
		projectButton.setSelected(true);

		// Fixed 200px column with seven content rows: the title plus six buttons on odd rows 1 to
		// 13; only row 13, the analysis button, grows, with a 10dlu gap below.
		FormLayout analysisChooserLayout =
			new FormLayout(
				"200px",
				"pref, 3dlu, pref, 3dlu, pref, 3dlu, pref, 3dlu, "
					+ "pref, 3dlu, pref, 3dlu, fill:pref:grow, 10dlu");
		DefaultFormBuilder topBuilder = new DefaultFormBuilder(analysisChooserLayout);
		// HTML text renders the title in bold inside a plain JLabel.
		topBuilder.append(new JLabel("<html><b>Project Outline:</b></html>"));
		topBuilder.nextRow();
		topBuilder.append(projectButton);
		topBuilder.nextRow();
		topBuilder.append(settingsButton);
		topBuilder.nextRow();
		topBuilder.append(profileButton);
		topBuilder.nextRow();
		topBuilder.append(dataButton);
		topBuilder.nextRow();
		topBuilder.append(samplesButton);
		topBuilder.nextRow();
		topBuilder.append(analysisButton);

		// The panel holds only the buttons and title; the cards are placed by makeView beside it.
		return topBuilder.getPanel();
	}
}
