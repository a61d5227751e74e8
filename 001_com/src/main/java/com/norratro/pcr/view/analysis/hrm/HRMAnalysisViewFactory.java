/*
 * Builds the Swing view for an HRM analysis. It derives property paths from the analysis reference
 * (calls, wells, settings, exclusions, genotypes and problems) and joins them into a composite
 * results table, four melt-curve scatter graphs, two plate panels and the manual genotype
 * assignment controls, then lays these out in split panes. One set of selected well indices is
 * shared by the table, graphs, plates, scroll tracker and Assign/Clear actions, so a selection
 * made in one of them is seen by the rest. Every sub-view is appended to one list, and the
 * returned CompositeView is built from that list. Graph lines come from CurvesCalculation, which
 * declares the calls, wells, colour choice and manual genotypes as its sources.
 */
package com.norratro.pcr.view.analysis.hrm;

import com.norratro.gutter.ScrollingItemTracker;
import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.Position;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusion;
import com.norratro.pcr.analysis.AnalysisExclusionDefault;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisReferenceSelection;
import com.norratro.pcr.analysis.AnalysisSelection;
import com.norratro.pcr.analysis.AnalysisSelectionList;
import com.norratro.pcr.analysis.hrm.HRMCall;
import com.norratro.pcr.analysis.hrm.HRMGenotype;
import com.norratro.pcr.analysis.hrm.impl.HRMAnalysis;
import com.norratro.pcr.analysis.hrm.impl.HRMAnalysisSettings;
import com.norratro.pcr.analysis.hrm.impl.HRMCallDefault;
import com.norratro.pcr.analysis.hrm.impl.HRMGenotypeDefault;
import com.norratro.pcr.analysis.hrm.impl.MeltNormalisationInterval;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.analysis.ProblemsSummaryViewFactory;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.sample.WellStamp;
import com.norratro.pcr.view.wells.SampleDataDefaultViewFactory;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.Well;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.generic.axis.AxisLimitState;
import org.tornetro.graph.axis.AxisStyler;
import org.tornetro.graph.axis.AxisTickStyler;
import org.tornetro.graph.axis.FixedLabelNumberToString;
import org.tornetro.graph.axis.LabelNumberToString;
import org.tornetro.graph.button.ButtonHandler;
import org.tornetro.graph.button.ButtonOverlay;
import org.tornetro.graph.overlay.movable.MoverEditor;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterDataDefault;
import org.tornetro.graph.scatter.ScatterGraphActions;
import org.tornetro.graph.scatter.ScatterGraphDataSource;
import org.tornetro.graph.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.scatter.ScatterGraphTooltipRenderer;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.graph.threshold.impl.CoordinateThresholdDefault;
import org.tornetro.graph.threshold.impl.CoordinateThresholdMover;
import org.tornetro.graph.threshold.impl.IntervalThresholdDefault;
import org.tornetro.graph.threshold.impl.IntervalThresholdMover;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropEnforcedSelection;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.transformer.PathStep;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Pair;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.vector.Vec;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.problem.impl.ProblemRenderer;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.ColoredBackgroundCellRenderer;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.ListTableView;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.SingleSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Has only static members, and makeView is the only public method. The nested classes and helpers
 * exist only to assemble that one view.
 */
public class HRMAnalysisViewFactory
{
	/**
	 * Make the view for the given reference. <br>
	 * The given reference may return null at times.
	 * 
	 * @param model
	 * @return view
	 */
	public static JView makeView(Reference<? extends HRMAnalysis> model)
	{
		// Collects every View made while building, including those made inside buildGraph and the
		// plate helpers, which take this list and add to it. The final CompositeView is built from
		// this list, so a view left out of it is not part of the returned composite.
		List<View> subViews1 = new LinkedList<View>();
		
		// Each path below starts from the analysis reference and follows named steps, so every
		// derived reference is reached through whatever analysis model currently refers to.
		Reference<CList<HRMCall>> calls = PathPropBuilder
			.listFromRef(HRMCall.class, model)
			.toRef(HRMAnalysis.toCalls);
		
		// The position of a well in this list is its well index. The selected set, the series ids
		// in CurvesCalculation, the manual genotype list and the Assign/Clear actions all use that
		// same index.
		Reference<CList<Well>> wells = PathPropBuilder
				.listFromRef(Well.class, model)
				.via(HRMAnalysis.toExperiment)
				.via(Experiment.toSampleData)
				.toRef(SampleData.toWells);
		
		// Which wells are selected
		SetProp<Integer> selectedWells = SetPropEnforcedSelection.create(
			"wellIndices", wells.value(), PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
		
		// Mark that keyboard actions involving the selected set should not be undone
		selectedWells.get().features().putMetadata("Do not undo");
		
		// The plate layout is reached through the experiment's run. It is passed to the position
		// model, the plate panels and the graph tooltips to turn a well index into a position.
		Reference<Layout> layout = PathPropBuilder
				.fromRef(Layout.class, model)
				.via(HRMAnalysis.toExperiment)
				.via(Experiment.toRun)
				.toRef(Run.toLayout);

		// The well count read from the run's device summary goes with the layout wherever
		// positions are named.
		Prop<Integer> wellCount = PathPropBuilder
			.fromRef(Integer.class, model)
			.via(HRMAnalysis.toExperiment)
			.via(Experiment.toRun)
			.via(Run.toSummary)
			.to(DeviceSummary.toWellCount);

		// Supplies the position columns of the results table from the layout and the well count.
		ListTableModel positionModel = PCRViewUtils.buildPositionModel(
				layout,
				wellCount);
		
		// Declared final because the anonymous Source below reads it each time the calculation
		// runs.
		final Prop<PCRTarget> selectedTarget = PathPropBuilder
			.fromRef(PCRTarget.class, model)
			.via(HRMAnalysis.toHRMSettings)
			.to(HRMAnalysisSettings.toTarget);
		
		BeanRowView<HRMCall> callView = new BeanRowView<HRMCall>(new HRMCallDefault());
		// Rows come from the calls list, one row per call, laid out through the HRMCall bean view.
		final ListTableModel callsModel = new ListTableModel<HRMCall>(calls, callView);
		
		// Wells
		BeanRowView<Well> wellView = new BeanRowView<Well>(new Well());
		// Unlike the calls model, this model is handed the wells property value rather than the
		// reference itself.
		final ListTableModel wellsModel = new ListTableModel<Well>(
				wells.value(), wellView, true, "#", 1);
		
		// Exclusions
		Reference<CList<AnalysisExclusion>> exclusions = PathPropBuilder
				.listFromRef(AnalysisExclusion.class, model)
				.via(HRMAnalysis.toHRMSettings)
				.via(HRMAnalysisSettings.toExclusions)
				.toRef(AnalysisExclusionList.toExclusions);
		BeanRowView<AnalysisExclusion> exclusionView = new BeanRowView<AnalysisExclusion>(
				new AnalysisExclusionDefault());
		final ListTableModel exclusionsModel = new ListTableModel<AnalysisExclusion>(
				exclusions, exclusionView);
		
		// Selected target as a list, for the well types table model
		Calculation selectedTargetAsList = BuildCalculation.on(selectedTarget).returning(
			new Source<List<PCRTarget>>()
			{

				@Override
				public List<PCRTarget> get() throws NoInstanceAvailableException
				{
					// Capacity of one is enough, since the list holds at most the single selected
					// target.
					List<PCRTarget> ret = new ArrayList<PCRTarget>(1);
					PCRTarget t = selectedTarget.get();
					if (t != null)
					{
						ret.add(t);
					}
					return ret;
				}
			});
		// The well types columns are driven by the wells and by the selected target list built
		// above.
		ListTableModel wellTypesModel = SampleDataDefaultViewFactory.makeWellTypesTableModel(
			wells, ListPropDefault.calculated(PCRTarget.class, "selectedTargetAsList", selectedTargetAsList));

		// Manual genotypes
		Reference<CList<HRMGenotype>> manualGenotypes = PathPropBuilder
				.listFromRef(HRMGenotype.class, model)
				.via(HRMAnalysis.toHRMSettings)
				.toRef(HRMAnalysisSettings.toManualGenotypesByWell);
		// Display as a simple column of HRMGenotypes
		TableRowViewDirect<HRMGenotype> genotypeColumnView = new TableRowViewDirect<HRMGenotype>(HRMGenotype.class, "Genotype");
		// Gives a single Genotype column that shows, for each well index, the manual genotype held
		// at that index.
		ListTableModel genotypesModel = new ListTableModel<HRMGenotype>(manualGenotypes, genotypeColumnView);
		
		// Reference wells
		Reference<CList<AnalysisSelection>> referenceWells = PathPropBuilder
				.listFromRef(AnalysisSelection.class, model)
				.via(HRMAnalysis.toHRMSettings)
				.via(HRMAnalysisSettings.toReferenceWells)
				.toRef(AnalysisSelectionList.toSelections);
		BeanRowView<AnalysisSelection> referenceWellsView = new BeanRowView<AnalysisSelection>(			
				new AnalysisReferenceSelection());
		final ListTableModel referenceWellsModel = new ListTableModel<AnalysisSelection>(
				referenceWells, referenceWellsView);
		
		// Build table models
		List<ListTableModel<?>> models = new LinkedList<ListTableModel<?>>();
		// These models are joined side by side into one table. ResultsColumnLayout addresses the
		// joined columns by index, so adding, removing or reordering models here changes which
		// column each of its indices reaches.
		models.add(exclusionsModel);
		models.add(positionModel);
		models.add(wellsModel);
		models.add(wellTypesModel);
		models.add(callsModel);
		models.add(referenceWellsModel);
		models.add(genotypesModel); // Manual genotypes
		
		// This optional model goes last. The matching extra entries in ResultsColumnLayout are
		// added under the same setting, so the two must stay in step.
		if (PCR.settings().displayManualHRMDifferenceMinimum())
		{
			// Minimum intensity difference columns for manual calling
			HRMCallMinimumIntensityRowView indexView = HRMCallMinimumIntensityRowView.INSTANCE;
			models.add(new ListTableModel<HRMCall>(calls, indexView));
		}
		
		// Joins the models above into one table model for the results table.
		ColumnCompositeTableModel ccTM = new ColumnCompositeTableModel(models);
		
		// The results table is bound to selectedWells, so selecting rows edits the shared well
		// selection that the graphs and plates read.
		MultiSelectionListTableView resultsTable = new MultiSelectionListTableView(
				ccTM, selectedWells, new ResultsColumnLayout(), true);
		ColoredBackgroundCellRenderer cellRend = new ColoredBackgroundCellRenderer();
		// Positions get a plain renderer. Genotype cells get the coloured background renderer
		// under both the interface and the default class, because JTable looks up default
		// renderers by the column class and its superclasses, not by interfaces.
		resultsTable.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
		resultsTable.setDefaultRenderer(HRMGenotype.class, cellRend);
		resultsTable.setDefaultRenderer(HRMGenotypeDefault.class, cellRend);
		// Adds the renderers the wells columns need.
		SampleDataDefaultViewFactory.setRenderersForWells(resultsTable);
		subViews1.add(resultsTable);
		
		// Problems reported 
		Reference<CList<Problem>> problems = PathPropBuilder
			.listFromRef(Problem.class, model)
			.toRef(Analysis.toProblems);
		
		// The problems list is shown as a single-column table. Each cell is drawn as an icon with
		// HTML text, and the header is removed.
		TableRowViewDirect<Problem> probView = new TableRowViewDirect<Problem>(Problem.class, "Problem");
		ListTableView probTable = new ListTableView<Problem>(problems, probView);
		probTable.setDefaultRenderer(Problem.class, new IconAndHTMLCellRenderer(ProblemRenderer.get()));
		probTable.removeHeader();
		// Each problem row is given a fixed height of 48.
		probTable.setRowHeight(48);
		subViews1.add(probTable);
		// The problem table is placed in a scroll pane here and used later as the body of the last
		// graph card.
		JScrollPane probTableScroll = new JScrollPane(probTable.getComponent());
		// Keep the preferred size of the scroll pane small
		probTableScroll.setPreferredSize(new Dimension(10, 10));
		
		// The settings reference feeds the settings editor built below.
		Reference<HRMAnalysisSettings> settingsRef = PathPropBuilder
				.fromRef(HRMAnalysisSettings.class, model)
				.toRef(HRMAnalysis.toHRMSettings);
		
		// The targets and all wells are built with Props rather than PathPropBuilder and are
		// passed to the settings views together with the settings reference.
		Prop<CList<PCRTarget>> analysisTargets = Props.listFromRef(PCRTarget.class, model)
				.via(HRMAnalysis.toExperiment)
				.via(Experiment.toSampleData)
				.to(SampleData.toTargets);
		
		Prop<CList<Well>> allWells = Props.listFromRef(Well.class, model)
				.via(HRMAnalysis.toExperiment)
				.via(Experiment.toSampleData)
				.to(SampleData.toWells);
		
		// Besides the settings editor, hrmView supplies the threshold and interval references that
		// the graphs below are made editable with.
		HRMAnalysisSettingsViews hrmView = new HRMAnalysisSettingsViews(settingsRef, analysisTargets, allWells);
		
		
		// Which analysisType to color by
		PropImmutable<ColorHRMSeriesBy> colorBy = PropImmutable.editable(
			ColorHRMSeriesBy.class, "colorBy",
			ColorHRMSeriesBy.SAMPLE);
		// Only these two options are offered. The order they are added in is the order they appear
		// in the combo. The editable colorBy property, which starts on SAMPLE, is shared by all
		// four graphs.
		List<ColorHRMSeriesBy> colorOptions = new ArrayList<ColorHRMSeriesBy>();
		colorOptions.add(ColorHRMSeriesBy.SAMPLE);
		colorOptions.add(ColorHRMSeriesBy.MANUAL_GENOTYPE);
		ListPropDefault<ColorHRMSeriesBy> colorOptionList = 
			ListPropDefault.create(ColorHRMSeriesBy.class, "colorList", new CListDefault(colorOptions));
		ListComboView<ColorHRMSeriesBy> delinView = ListComboView.create(
			ColorHRMSeriesBy.class, colorOptionList, colorBy);
		// The combo writes colorBy, so changing it recolours every graph, since each
		// CurvesCalculation lists colorBy among its sources.
		subViews1.add(delinView);
		
		
		
		// Call difference
		GraphStuff callGraph = buildGraph(subViews1, selectedWells,
			calls, wells, HRMCall.toCurve, colorBy, manualGenotypes.value(), layout.value(), wellCount, true, true, true);
		
		// Normalised curve
		GraphStuff normalisedGraph = buildGraph(subViews1, selectedWells,
			calls, wells, HRMCall.toNormalisedCurve, colorBy, manualGenotypes.value(), layout.value(), wellCount, true, false, false);
		
		// Temperature shifted curve
		GraphStuff shiftedGraph = buildGraph(subViews1, selectedWells,
			calls, wells, HRMCall.toShiftedCurve, colorBy, manualGenotypes.value(), layout.value(), wellCount, true, false, false);
		
		// Raw curve
		GraphStuff rawGraph = buildGraph(subViews1, selectedWells,
			calls, wells, HRMCall.toRawCurve, colorBy, manualGenotypes.value(), layout.value(), wellCount, true, false, false);
		
		// Add threshold-based temperature interval editing to raw graph
		addTemperatureIntervalEditingToGraph(
			hrmView.getTemperatureIntervalsReference(), rawGraph);
		
		//Add to normalised graph as well, so that temperature intervals are visible
		addTemperatureIntervalEditingToGraph(
			hrmView.getTemperatureIntervalsReference(), normalisedGraph);
		
		// Add threshold-based line editing to shifted graph
		addTemperatureIntervalEditingToGraph(
			hrmView.getIntensityThresholdsReference(), shiftedGraph);
		// Add intensity call threshold editing to the difference graph
		if (PCR.settings().enableManualHRMIntensityCalling())
		{
			// Only the difference graph passes true for fixedYAxis and paddingXAxisMin, so only it
			// gets lower y padding and the optional -1..1 scale. The raw and normalised graphs
			// share one temperature interval reference, so a change made on one shows on the
			// other. The shifted graph edits intensity thresholds. The call thresholds are
			// attached to the difference graph only when manual intensity calling is enabled.
			addTemperatureIntervalEditingToGraph(
				hrmView.getIntensityCallThresholdsReference(), callGraph);
		}
		
		// Both plate panels take the shared selection, so clicking wells on a plate selects the
		// same rows in the table and the same lines in the graphs.
		JPanel platePanel1 = makePlateSamplePanel(subViews1, layout, selectedWells, wells);
		JPanel platePanel2 = makePlateGenotypePanel(subViews1, layout, selectedWells, manualGenotypes);
		
		// The export button and copy keys act on the results table component.
		PCR.ExportButton go = PCR.exportButtonAndCopyKeysFor(resultsTable.getComponent(), TAControl.EXPORTER);

		// Two exclusion buttons that differ only in the boolean flag. Both act on the selected
		// wells and on the exclusion list.
		JButton go6 = PCR.exclusionBySelectionButton(selectedWells, exclusions.value(), true);
		JButton go7 = PCR.exclusionBySelectionButton(selectedWells, exclusions.value(), false);
		
		// The table is wrapped in a scroll pane, and the tracker below is given that pane together
		// with the table's row sorter.
		JScrollPane scrollWell = new JScrollPane(resultsTable.getComponent());
		// The tracker follows the wells list and the shared selection.
		ScrollingItemTracker well = new ScrollingItemTracker(
			wells, selectedWells, scrollWell, resultsTable.getComponent().getRowSorter());
		subViews1.add(well);
		
		// Combines the table scroll pane, the tracker component and the three buttons into the
		// table card.
		JPanel jp = PCRViewUtils.buildTableTrackerExport(scrollWell, well.getComponent(), go6, go7, go);

		// fields
		FormLayout f3 = new FormLayout(
			"fill:0dlu:grow, right:pref, 3dlu, 200px", // columns
			"pref"); // rows
		// The first column grows and takes up any free width, which pushes the "Color by:" label
		// and the 200px combo to the right edge.
		DefaultFormBuilder b3 = new DefaultFormBuilder(f3);
		CellConstraints cc3 = new CellConstraints();
		b3.add(new JLabel("Color by:"), cc3.xy(2, 1));
		b3.add(delinView.getComponent(), cc3.xy(4, 1));
		JPanel delinPanel = b3.getPanel();
		// Adds a 5px top margin above the colour row, which is placed alongside the graph cards.
		delinPanel.setBorder(new EmptyBorder(5, 0, 0, 0));

		// These three cards show the same selection in different ways: as a table, as a sample
		// plate and as a genotype plate.
		List<CardComponent> subViews2 = new ArrayList<CardComponent>();
		subViews2.add(new CardComponent(jp, "Results as Table"));
		subViews2.add(new CardComponent(platePanel1, "Samples as Plate"));
		subViews2.add(new CardComponent(platePanel2, "Genotypes as Plate"));

		CardsBuilderComponent rview = CardsBuilder.build(subViews2);

		List<CardComponent> subViews2bis = new ArrayList<CardComponent>();
		// The problem summary view becomes the title of the last graph card in place of a text
		// label.
		JView probSummary = ProblemsSummaryViewFactory.makeView(problems.value());
		subViews1.add(probSummary);
		
		subViews2bis.add(new CardComponent(rawGraph.getComponent(), "Raw"));
		subViews2bis.add(new CardComponent(normalisedGraph.getComponent(), "Normalized"));
		subViews2bis.add(new CardComponent(shiftedGraph.getComponent(), "Temp. Shifted"));
		subViews2bis.add(new CardComponent(callGraph.getComponent(), "Difference"));
		// This card uses the summary component as its header rather than a string.
		subViews2bis.add(new CardComponent(probTableScroll, probSummary.getComponent()));
		
		// The graph cards get delinPanel, which holds the shared colour choice.
		CardsBuilderComponent gview = CardsBuilder.build(subViews2bis, delinPanel);

		// HRM analysisSettingsView
		JComponent hrmViewComponent = hrmView.getMainView().getComponent();

		// Components for updating HRM genotypes
		Prop<CList<HRMGenotype>> genotypes = Props.editableListFromRef(HRMGenotype.class, model)
			.via(HRMAnalysis.toHRMSettings)
			.to(HRMAnalysisSettings.toGenotypes);
		// An editable table of the defined genotypes. Its single selection picks the genotype that
		// Assign will apply.
		BeanRowView<HRMGenotype> genotypeView = new BeanRowView<HRMGenotype>(new HRMGenotypeDefault());
		SingleSelectionListTableView<HRMGenotype> genotypesTable = SingleSelectionListTableView.create(
			HRMGenotype.class, genotypes, genotypeView, new HRMGenotypeColumnLayout());

		// Source to make new HRMGenotypes
		Source<HRMGenotype> newGenotype = new Source<HRMGenotype>()
		{
			// Colours each new genotype by the current count of genotypes. For example, with 3
			// genotypes already defined it gets defaultColor(3), and with no list at all it gets
			// index 0. The name is always "gen. 1", whatever the count.
			@Override
			public HRMGenotype get() throws NoInstanceAvailableException
			{
				HRMGenotypeDefault hrmgd = new HRMGenotypeDefault();
				int i = 0;
				CList<HRMGenotype> current = genotypes.get();
				if (current != null)
				{
					i = current.size();
				}
				hrmgd.color().set(GraphPainterUtils.defaultColor(i));
				hrmgd.name().set("gen. 1");
				return hrmgd;
			}
		};

		subViews1.add(genotypesTable);

		// A small preferred size keeps the genotype list from setting the height of the panel.
		JScrollPane genotypesScroll = new JScrollPane(genotypesTable.getComponent());
		// Keep the preferred size of the scroll pane small
		genotypesScroll.setPreferredSize(new Dimension(10, 10));
		// The null argument gives no copy source, so only new genotypes made by newGenotype can be
		// added through these buttons.
		JView generateButtons = ListButtonsViewFactory.makeView(genotypesTable.getModel(),
			newGenotype, null, // No copy
			false, ListButtonsViewFactory.ButtonsViewLayout.HORIZONTAL);
		subViews1.add(generateButtons);

		// fields
		FormLayout f4 = new FormLayout(
			"fill:pref:grow", // columns
			"fill:10dlu:grow, 3dlu, pref"); // rows
		// The scroll pane takes the growing first row, and the buttons sit in the third row under
		// a 3dlu gap. The cc3 constraints object is reused here.
		DefaultFormBuilder b4 = new DefaultFormBuilder(f4);
		b4.add(genotypesScroll, cc3.xy(1, 1));
		b4.add(generateButtons.getComponent(), cc3.xy(1, 3));
		JPanel genotypesPanel = b4.getPanel();
		// The group title is the localised name of the genotypes property of HRMAnalysisSettings.
		JPanel genotypeControlsView = ViewUtils.groupPane(
			PropUtils.localisedName(HRMAnalysisSettings.class, "genotypes"), genotypesPanel);

		// The large icons for the Assign and Clear buttons come from the shared icon factory.
		Icon right = Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE,
			"actions", "go-previous");
		Icon trash = Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE,
			"actions", "list-remove");

		// Assign applies the selected genotype to every selected well. A copy of the whole
		// per-well list is made, each selected index is changed in the copy, and the list is then
		// replaced in one call, all while Props is held. For example, with selection {0,5},
		// entries 0 and 5 both become the same genotype instance. This needs a non-null analysis
		// and a per-well list long enough for the highest selected index, otherwise set throws.
		JButton assign = new JButton(new AbstractAction("Assign", right) {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Props.acquire();
				try
				{
					// The selection is copied first so that the loop works on a fixed set of
					// indices.
					Set<Integer> wellIndices = new HashSet<Integer>(selectedWells.get());
					HRMGenotype toAssign = genotypesTable.getModel().selectedValue().get();
					// Nothing changes unless a genotype is selected and at least one well is
					// selected.
					if (toAssign != null && !wellIndices.isEmpty())
					{
						CList<HRMGenotype> as = model
							.value()
							.get()
							.hrmSettings()
							.get()
							.manualGenotypesByWell()
							.get();
						List<HRMGenotype> toSet = new ArrayList<HRMGenotype>(as);
						for (int wellIndex : wellIndices)
						{
							toSet.set(wellIndex, toAssign);
						}
						// A single replace gives one change to the list, rather than one change
						// per well.
						as.replace(toSet);
					}
				} finally
				{
					// Release sits in finally, so Props is released even if the analysis is
					// missing or an index is out of range.
					Props.release();
				}
			}
		});
		// Text below the icon
		assign.setVerticalTextPosition(SwingConstants.BOTTOM);
		assign.setHorizontalTextPosition(SwingConstants.CENTER);
		// Clear mirrors Assign but writes null at each selected index, which the plate and the
		// colour-by-genotype view show as a blank well. It needs no genotype to be selected.
		JButton clear = new JButton(new AbstractAction("Clear", trash) {
			@Override
			public void actionPerformed(ActionEvent e)
			{
				Props.acquire();
				try
				{
					Set<Integer> wellIndices = new HashSet<Integer>(selectedWells.get());
					if (!wellIndices.isEmpty())
					{
						CList<HRMGenotype> as = model
							.value()
							.get()
							.hrmSettings()
							.get()
							.manualGenotypesByWell()
							.get();
						List<HRMGenotype> toSet = new ArrayList<HRMGenotype>(as);
						for (int wellIndex : wellIndices)
						{
							toSet.set(wellIndex, null);
						}
						as.replace(toSet);
					}
				} finally
				{
					Props.release();
				}
			}
		});
		// Text below the icon
		clear.setVerticalTextPosition(SwingConstants.BOTTOM);
		clear.setHorizontalTextPosition(SwingConstants.CENTER);

		// When genotypes can be edited, the grid gets two extra columns for the buttons and the
		// genotype list. The growing first and last rows centre the Assign and Clear buttons
		// vertically.
		FormLayout f5 = new FormLayout(
			PCR.settings().canEditManualHRMGenotypes()
				? "fill:600px:grow, 7dlu, pref, 7dlu, pref"
				: "fill:600px:grow", // columns
			"fill:0dlu:grow, pref, 3dlu, pref, fill:0dlu:grow"); // rows
		DefaultFormBuilder b5 = new DefaultFormBuilder(f5);
		// The results cards span all five rows of the first column.
		b5.add(rview, cc3.xywh(1, 1, 1, 5));
		if (PCR.settings().canEditManualHRMGenotypes())
		{
			b5.add(assign, cc3.xy(3, 2));
			b5.add(clear, cc3.xy(3, 4));
			// The genotype list spans the full height of the fifth column.
			b5.add(genotypeControlsView, cc3.xywh(5, 1, 1, 5));
		}
		JPanel editPanel = b5.getPanel();
		ViewUtils.outerise(editPanel);

		JSplitPane mainPane;
		// Don't show HRM Analysis Settings if shouldn't allow editing them
		if (PCR.settings().canEditAnalysisSettings())
		{
			// The settings editor is only given its own pane when analysis settings may be edited.
			mainPane = ViewUtils.make3Panes(
				hrmViewComponent, gview, editPanel,
				PCR.splitPanesEnabled());
		}else
		{
			// Without the settings pane, the graphs and the edit panel share the split, starting
			// at 0.5.
			mainPane = ViewUtils.make2Panes(
				gview, editPanel,
				PCR.splitPanesEnabled(), 0.5);
		}

		// The composite is built from every sub-view collected above, with mainPane as its
		// component.
		return new CompositeView(subViews1, mainPane, false);
	}
	
	/**
	 * Attaches a MoverEditor for one threshold list to a graph. Interval thresholds and melt
	 * normalisation intervals share the interval mover, while coordinate thresholds get their own
	 * mover. When settings cannot be edited, the movers are disabled, no add button is added and
	 * the graph stays on the zoom tool. When they can be edited, the active tool is switched to
	 * "threshold".
	 */
	private static void addTemperatureIntervalEditingToGraph(
		ListAndSelectionAndValueReference<?> thresholds,
		GraphStuff graph)
	{
		MoverEditor movers = new MoverEditor(graph
			.getGraphReference()
			.settings(), thresholds, "threshold");
		movers.setMover(IntervalThresholdDefault.class,
			new IntervalThresholdMover());
		movers.setMover(CoordinateThresholdDefault.class,
			new CoordinateThresholdMover(false));
		movers.setMover(MeltNormalisationInterval.class,
			new IntervalThresholdMover());
		
		// Don't allow editing if shouldn't
		if (!PCR.settings().canEditAnalysisSettings())
		{
			movers.enableEditing(false);
		}
		
		graph.getGraphView().add("threshold", movers, movers);
		// Zoom is set first as the default tool. It is overwritten below only when editing is
		// allowed.
		graph.getGraphReference().settings().get().active().set("zoom");

		// Don't allow editing if shouldn't
		if (PCR.settings().canEditAnalysisSettings())
		{

			// The add button and the threshold tool are only offered when analysis settings are
			// editable.
			ButtonHandler addButtonHandler = new ButtonHandler(5);
			ButtonOverlay addOverlay = new ButtonOverlay(addButtonHandler,
				PCRIcons.getImage(IconFactory.IconSize.SMALL,
					"pcr", "edit-h-threshold"));
			graph.getGraphView().addButton("threshold", addButtonHandler,
				addOverlay);

			graph.getGraphReference().settings().get().active().set("threshold");
		}
	}

	/**
	 * Builds one melt-curve graph. The curveStep argument chooses which curve of each call is
	 * drawn. The three booleans control lower and upper y padding and the optional fixed y range.
	 * The graph view is added to subViews, and its source, view and component are returned
	 * together.
	 */
	private static GraphStuff buildGraph(List<View> subViews,
		SetProp<Integer> selectedWells, Reference<CList<HRMCall>> calls,
		Reference<CList<Well>> wells, PathStep<HRMCall, CList<Vec>> curveStep, final Prop<ColorHRMSeriesBy> colorBy, final Prop<? extends CList<HRMGenotype>> manualGenotypes, final Prop<Layout> layout, final Prop<Integer> wellCount,
		boolean paddingXAxisMax, boolean paddingXAxisMin, boolean fixedYAxis)
	{
		// One calculation per graph, each drawing the curve picked by curveStep.
		CurvesCalculation fluC = new CurvesCalculation(
			calls.value(), wells.value(), curveStep, colorBy, manualGenotypes);

		// Giving the graph settings the shared selection links graph selection to the table and
		// plates.
		GraphSettings fluS = new GraphSettings(GraphSettings.INSETS_4DP, selectedWells);
		fluS.quality().set(true);
		// Set text for null data
		fluS.nullData().set(PCR.standardAnalysisEmptyDataMessage());
		// Padding and forced limits (if required)
		if(paddingXAxisMin)
		{
		// Despite the parameter names, both padding flags set padding on the y axis, at 5% of the
		// range.
		fluS.yAxis().get().paddingMin().set(0.05);
		}
		if(paddingXAxisMax)
		{
		fluS.yAxis().get().paddingMax().set(0.05);
		}
		// The fixed -1..1 range needs both the global setting and the fixedYAxis flag, so only the
		// difference graph can be pinned.
		if(PCR.settings().enableRequiredScaleForHRMManualDifferencePlot() && fixedYAxis)
		{
			//Scale Difference Plot to {-1,+1} RFU Fixed Interval
			fluS.yAxis().get().setRequiredLimits(-1.0, 1.0);
			fluS.yAxis().get().useRequestedLimits(AxisLimitState.AlwaysEnabled);
		}

		// The data source joins these settings with the curve calculation, and the view draws it.
		ScatterGraphDataSourceDefault fluR = new ScatterGraphDataSourceDefault(
			fluS, fluC);
		ScatterGraphView fluG = new ScatterGraphView(fluR, true);

		// Zoom and save are enabled on every graph.
		ScatterGraphActions.enableZoom(fluR, fluG);
		PCR.enableSave(fluR, fluG);
		subViews.add(fluG);

		// The component is taken before styling. The axis titles and label formats set next change
		// the settings, not this reference.
		JComponent graphP = fluG.getComponent();

		((AxisStyler) (fluR.settings().get().xStyle().get()))
			.axisTitle()
			.set("Temperature (\u2103)");
		((AxisStyler) (fluR.settings().get().yStyle().get()))
			.axisTitle()
			.set("RFU");

		// The y tick labels use either a fixed non-scientific format or a four-decimal format,
		// depending on the setting.
		if (PCR.settings().hrmManualNonScientificFormatting())
		{
			((AxisTickStyler) (fluS.yStyle().get())
				.majorTickStyle()
				.get()).labelFormat().set(FixedLabelNumberToString.instance());
		} else
		{
			((AxisTickStyler) (fluS.yStyle().get())
				.majorTickStyle()
				.get()).labelFormat().set(LabelNumberToString.instance4dp());
		}
		
		
		// Enable selection
		ScatterGraphActions.enableSelect(fluR, fluG);

		// Tooltips map a series to its well index and manual genotype, then to the Position,
		// Sample and Genotype cells. This relies on the series id being the well index, which
		// CurvesCalculation ensures.
		TextRenderer rend = TooltipHelp.transformRenderer(new Transformer<ScatterData, Pair<Integer, HRMGenotype>>() {
			@Override
			public Pair<Integer, HRMGenotype> transform(ScatterData data) {
				HRMGenotype genotype = null;
				CList<HRMGenotype> genotypes = manualGenotypes.get();
				if(genotypes!=null)
				{
					// With no manual genotype list, the genotype stays null, which is shown as an
					// empty cell.
					genotype = genotypes.get(data.id());
				}
				return new Pair<Integer, HRMGenotype>(data.id(), genotype);
			}}, 
			Arrays.asList("Position", "Sample", "Genotype"), 
			new Transformer<Pair<Integer, HRMGenotype>, Iterable<Object>>() {
				@Override
				public Iterable<Object> transform(Pair<Integer, HRMGenotype> dat) {
					List<Object> ret = new ArrayList<Object>();
					ret.add(PCR.positionName(dat.a(), layout, wellCount));
					ret.add(PCR.sampleName(dat.a(), wells.value()));
					HRMGenotype gen = dat.b();
					if (gen == null)
					{
						// An empty string keeps the Genotype cell present when a well has no
						// genotype.
						ret.add("");
					}else
					{
						ret.add(gen.name().get());
					}
					return ret;
				}});
		
		// The tooltip renderer also gets the graph settings.
		ScatterGraphActions.enableTooltips(fluG, fluR, 
			new ScatterGraphTooltipRenderer(rend, fluS));

		// Bundles the source, view and component so that addTemperatureIntervalEditingToGraph can
		// reach the graph settings and view.
		return new GraphStuff(fluR, fluG, graphP);
	}
	
	/**
	 * Calculates one line per non-null call, colored by sample or by manual genotype
	 */
	private static class CurvesCalculation implements Calculation<List<ScatterData>>
	{
		/**
		 * All four property fields are recorded as sources, so a change to any of them makes the
		 * graph recalculate.
		 */
		private final Prop<? extends CList<HRMCall>> callsProp;
		private final Prop<CList<Well>> wells;
		private final Prop<ColorHRMSeriesBy> colorBy;
		private final Prop<? extends CList<HRMGenotype>> manualGenotypes;
		private final PathStep<HRMCall, CList<Vec>> curveStep;
		/**
		 * Built once in the constructor and never changed afterwards.
		 */
		private Set<Changeable> sources;
		private final Stroke stroke;

		public CurvesCalculation(Prop<? extends CList<HRMCall>> callsProp,
			Prop<CList<Well>> wells, PathStep<HRMCall, CList<Vec>> curveStep, Prop<ColorHRMSeriesBy> colorBy, Prop<? extends CList<HRMGenotype>> manualGenotypes)
		{
			this.callsProp = callsProp;
			this.wells = wells;
			this.curveStep = curveStep;
			// One 1px stroke is shared by every line this calculation makes.
			stroke = new BasicStroke(1.0f);
			this.colorBy = colorBy;
			this.manualGenotypes = manualGenotypes;

			// An identity set counts each property object once by reference, even if two
			// properties would compare equal.
			IdentityHashSet<Changeable> srcs = new IdentityHashSet<Changeable>();
			srcs.add(callsProp);
			srcs.add(wells);
			srcs.add(colorBy);
			srcs.add(manualGenotypes);
			this.sources = Collections.unmodifiableSet(srcs);
		}

		@Override
		public Set<? extends Changeable> getSources()
		{
			return sources;
		}

		@Override
		public List<ScatterData> calculate()
		{
			// The counter also moves past null calls, so every series id equals its well index.
			// For example, calls [c0, null, c2] give lines with ids 0 and 2. This relies on wells
			// having an entry at each call index, and, when colouring by genotype, on a non-null
			// genotype list that long. A null calls list gives no lines.
			CList<HRMCall> callsN = callsProp.get();
			CList<HRMGenotype> genotypes = manualGenotypes.get();
			
			List<ScatterData> ret = new LinkedList<ScatterData>();
			ColorHRMSeriesBy colorBySelection = colorBy.get();
			
			if (callsN == null)
			{
				return ret;
			}
			
			int iCounter = 0;
			for (HRMCall callsNElem : callsN)
			{
				if (callsNElem != null)
				{
					// The palette colour by index remains whenever colorBy is neither SAMPLE nor
					// MANUAL_GENOTYPE.
					Color col = GraphPainterUtils.defaultColor(iCounter);
					// The sample is read for every non-null call, even when colouring by genotype.
					Sample sam = wells.get().get(iCounter).sample().get();
					if (colorBySelection == ColorHRMSeriesBy.SAMPLE)
					{
						if (sam == null)
						{
							// Wells with no sample, or with no genotype when colouring by
							// genotype, get the blank well colour.
							col = PCRViewUtils.blankWellColor();
						} else
						{
							col = sam.color().get();
						}
					}
					else if(colorBySelection == ColorHRMSeriesBy.MANUAL_GENOTYPE)
					{
						HRMGenotype gen = genotypes.get(iCounter);
						if (gen == null)
						{
							col = PCRViewUtils.blankWellColor();
						} else
						{
							col = gen.color().get();
						}
					}
					
					// The curve is copied into a new list, so the line holds its own list rather
					// than the one returned by the step.
					List<Vec> curve = curveStep.transform(callsNElem).get();
					curve = new LinkedList<Vec>(curve);
					ScatterData fluD = ScatterDataDefault.line(
						iCounter, curve, col, stroke);
					ret.add(fluD);
				}
				iCounter++;
			}

			return ret;
		}
	}
	
	/**
	 * Holds the three parts of one graph so that helpers can add movers, buttons and tool changes
	 * after buildGraph returns.
	 */
	private static final class GraphStuff
	{
		ScatterGraphDataSource graphReference;
		ScatterGraphView graphView;
		JComponent component;
		
		/**
		 * Wrapper class around relevant objects for PCR graphs
		 * 
		 * @param graphReference
		 * @param graphView
		 * @param component
		 */
		public GraphStuff(ScatterGraphDataSource graphReference, 
			ScatterGraphView graphView, JComponent component)
		{
			this.graphReference = graphReference;
			this.graphView = graphView;
			this.component = component;
		}
		
		public ScatterGraphDataSource getGraphReference()
		{
			return graphReference;
		}
		
		public ScatterGraphView getGraphView()
		{
			return graphView;
		}
		
		public JComponent getComponent()
		{
			return component;
		}
	}
	
	// View for the sample plate
	private static JPanel makePlateSamplePanel(List<View> subViews,
		Reference<Layout> layout, SetProp<Integer> wellIndices, Reference<CList<Well>> wells) {
		
		// The plate draws each well with WellStamp and takes the shared selection, so plate clicks
		// edit the same selected set.
		Pattern wellPattern = new Pattern<Well>(layout, WellStamp.get(),
				wells, wellIndices);
		subViews.add(wellPattern);
		
		// Enable tooltips on the plate
		wellPattern.enableTooltips();
		// The plate goes in WEST at its natural width, and the target key takes the remaining
		// CENTER space.
		JPanel ordinaryPlatePanel = new JPanel(new BorderLayout());
		ordinaryPlatePanel.add(wellPattern.getComponent(), BorderLayout.WEST);
		ordinaryPlatePanel.add(WellStamp.makeTargetKey(),
			BorderLayout.CENTER);
			
		return ordinaryPlatePanel;
	}

	// View for the manual genotype plate
	private static JPanel makePlateGenotypePanel(List<View> subViews,
		Reference<Layout> layout, SetProp<Integer> wellIndices, Reference<CList<HRMGenotype>> genotypes) {
		
		// Same as the sample plate, but each well is drawn from the per-well manual genotype list
		// with HRMGenotypeStamp.
		Pattern genotypePattern = new Pattern<HRMGenotype>(layout, HRMGenotypeStamp.get(),
				genotypes, wellIndices);
		subViews.add(genotypePattern);
		
		// Enable tooltips on the plate
		genotypePattern.enableTooltips();
		// Laid out like the sample plate, with the genotype key beside the plate.
		JPanel ordinaryPlatePanel = new JPanel(new BorderLayout());
		ordinaryPlatePanel.add(genotypePattern.getComponent(), BorderLayout.WEST);
		ordinaryPlatePanel.add(HRMGenotypeStamp.makeTargetKey(),
			BorderLayout.CENTER);
			
		return ordinaryPlatePanel;
	}
	
	/**
	 * Column layout for the results table. <br>
	 * Gives no columns when the table has fewer than 8 columns.
	 */
	private static class ResultsColumnLayout implements ColumnLayout {
		@Override
		public Iterable<ColumnInfo> layout(TableModel tableModel) {
			// With fewer than 8 columns, an empty layout is returned and no column settings are
			// applied.
			if (tableModel.getColumnCount() < 8) {
				return new LinkedList<ColumnInfo>();
			}else {
				List<ColumnInfo> columns = new LinkedList<ColumnInfo>();
				
				// Each entry refers to a column of the joined table by its first argument, so the
				// entries depend on the order in which models were added in makeView.
				columns.add(new ColumnInfoDefault(1, 60, 60, 60));
				columns.add(new ColumnInfoDefault(2, 40, 40, 60));
				// Well notes
				columns.add(new ColumnInfoDefault(3, 45, new TextAreaCellEditor("Edit Well Notes"), new IconAndHTMLCellRenderer(NotableRenderer.get(false))));
				columns.add(new ColumnInfoDefault(0, 40, 40, 40));
				columns.add(new ColumnInfoDefault(4, 100, 0, 10000));
				columns.add(new ColumnInfoDefault(5, 50, 0, 10000));
				columns.add(new ColumnInfoDefault(8, 60, 60, 60));
				columns.add(new ColumnInfoDefault(9, 50, 0, 10000));
				
				// These three entries are only added under the same setting that appends the
				// minimum-intensity model. The last two use the three-decimal fixed renderer.
				if (PCR.settings().displayManualHRMDifferenceMinimum()) {
					columns.add(new ColumnInfoDefault(7, 40, 40, 40));
					columns.add(new ColumnInfoDefault(10, 105, null, PCR.threeDPFixedRenderer));
					columns.add(new ColumnInfoDefault(11, 105, null, PCR.threeDPFixedRenderer));
				}
				
				return columns;
			}
		}
	}
}
