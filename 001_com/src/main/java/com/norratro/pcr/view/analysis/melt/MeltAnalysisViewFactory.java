/*
 * Builds the melt analysis screen from a reference to a MeltAnalysis. Property paths lead from
 * that reference to the calls, wells, layout, well count, settings, exclusions and problems. These
 * feed a combined results table, a problems list, a raw-curve graph, a derivative graph with
 * threshold editing, and two plate patterns, which are then arranged in card panels inside a split
 * pane. A single SetProp of well indices is passed to the table, both graphs, both plates and the
 * scroll tracker, so all of them share one selection. Most sub-views are collected in one list and
 * handed to the returned CompositeView.
 */
package com.norratro.pcr.view.analysis.melt;

import com.norratro.gutter.ScrollingItemTracker;
import com.norratro.pattern.ColorBar;
import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.Position;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusion;
import com.norratro.pcr.analysis.AnalysisExclusionDefault;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisState;
import com.norratro.pcr.analysis.melt.MeltAnalysisSettings;
import com.norratro.pcr.analysis.melt.MeltCall;
import com.norratro.pcr.analysis.melt.MeltPeak;
import com.norratro.pcr.analysis.melt.impl.HMeltAnalysisSettings;
import com.norratro.pcr.analysis.melt.impl.MeltAnalysis;
import com.norratro.pcr.analysis.melt.impl.MeltAnalysisViewSettings;
import com.norratro.pcr.analysis.melt.impl.MeltPeakRegion;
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
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.axis.AxisStylerWithTitle;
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
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.graph.threshold.impl.HThresholdDefault;
import org.tornetro.graph.threshold.impl.HThresholdMover;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropEnforcedSelection;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.FormattedNumberCellRenderer;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.util.ManualRange;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Pair;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.HidingView;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.problem.impl.ProblemRenderer;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.ListTableView;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Static factory with no instance state; makeView is its only public entry point and the private
 * helpers each build one part of the screen.
 */
public class MeltAnalysisViewFactory {


	/**
	 * Turns the analysis's melt calls into one line series per non-null call. The series id is the
	 * call's position in the list, so ids match the well indices used by the shared selection and
	 * by the tooltip lookup in makeGraph.
	 */
	private static class CurvesCalculation implements Calculation<List<ScatterData>> {
		
		private final Prop<? extends CList<MeltCall>> callsProp;
		
		private final Prop<CList<Well>> wells;
		
		private final boolean showRawCurve;
		
		/**
		 * The two props this calculation reads; it is built once in the constructor and wrapped
		 * unmodifiable so callers cannot change the dependency set.
		 */
		private Set<Changeable> sources;
		
		private final Stroke stroke;
		
		public CurvesCalculation(Prop<? extends CList<MeltCall>> callsProp, Prop<CList<Well>> wells, 
				boolean showRawCurve) {
			this.callsProp = callsProp;
			this.wells = wells;
			this.showRawCurve = showRawCurve;
							
			stroke = new BasicStroke(1.0f);
			
			// An identity set keeps the two props distinct by reference even if their equals
			// methods would say otherwise.
			Set<Changeable> tempSources = new IdentityHashSet<Changeable>();
			tempSources.add(callsProp);
			tempSources.add(wells);
			sources = Collections.unmodifiableSet(tempSources);
		}
		
		@Override
		public Set<? extends Changeable> getSources() {			
			return sources;
		}

		@Override
		public List<ScatterData> calculate() {
			// A null calls list gives an empty series list rather than an error.
			CList<MeltCall> calls = callsProp.get();
			List<ScatterData> ret = new LinkedList<ScatterData>();
			if (calls != null) {
				// The index advances for null calls too (see the increment at the end of the
				// loop), so series ids stay equal to list positions: calls [a, null, c] give
				// series ids 0 and 2.
				int index = 0;
				for (MeltCall call : calls) {
					if (call != null) {
						Color color = GraphPainterUtils.defaultColor(index);
						// Assumes the wells list has an entry at every call index; a well with no
						// sample gets the blank-well colour, and any other well gets its sample's
						// colour.
						Sample sample = wells.get().get(index).sample().get();
						if (sample == null) {
							color = PCRViewUtils.blankWellColor();
						} else {
							color = sample.color().get();
						} 
						// The same class serves both graphs; the flag picks rawCurve for the melt
						// curve and curve for the derivative peaks.
						if(showRawCurve) {
							ret.add(ScatterDataDefault.line(index, call.rawCurve().get(), color, stroke));
						} else {
							ret.add(ScatterDataDefault.line(index, call.curve().get(), color, stroke));
						}						
					}
					index++;
				}
			}
			return ret;
		}
							
	}
	
	
	/**
	 * Derives every property path first, then builds the table, problems list, settings views,
	 * graphs, threshold editor, plate panels and cards, and finally the split pane. Later steps
	 * depend on earlier ones: the editor needs graphView and settingsViews, and the cards need the
	 * finished components.
	 */
	public static JView makeView(Reference<? extends MeltAnalysis> ref) {	
		
		//The various objects we want to make views for:
		List<View> views = new LinkedList<View>();
		
		//Own calls
		final Reference<CList<MeltCall>> callsRef = 
			PathPropBuilder.listFromRef(MeltCall.class, ref).
			toRef(MeltAnalysis.toCalls);
		
		//Wells
		final Reference<CList<Well>> wellsRef = 
			PathPropBuilder.listFromRef(Well.class, ref).
			via(MeltAnalysis.toExperiment).
			via(Experiment.toSampleData).
			toRef(SampleData.toWells);
			
		// Selection of well indices, built over the wells list with
		// PCR.DEFAULT_ANALYSIS_WELL_SELECTION as its default, and tagged with a metadata string on
		// its features.
		final SetProp<Integer> wellSelection = SetPropEnforcedSelection.create("wellIndices", wellsRef.value(),
				PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
		wellSelection.get().features().putMetadata("Do not undo");
		
		final Reference<Layout> layoutRef = 
			PathPropBuilder.fromRef(Layout.class, ref).
			via(MeltAnalysis.toExperiment).
			via(Experiment.toRun).
			toRef(Run.toLayout);
		final Prop<Integer> wellCountProp = 
			PathPropBuilder.fromRef(Integer.class, ref).
			via(MeltAnalysis.toExperiment).
			via(Experiment.toRun).
			via(Run.toSummary).
			to(DeviceSummary.toWellCount);
		// The editable thresholds list from the melt settings; it is used as the peak-area choices
		// on the Tm plate panel.
		final Prop<CList<HThreshold>> peaksProp = 
			PathPropBuilder.listFromRef(HThreshold.class, ref).
			via(MeltAnalysis.toMeltSettings).
			to(MeltAnalysisSettings.toThresholds);
		// Read by the derivative graph to decide whether its y-axis title gets a leading minus
		// sign.
		final Prop<Boolean> negateDerivativeProp = 
			PathPropBuilder.fromRef(Boolean.class, ref).
			via(MeltAnalysis.toMeltSettings).
			to(HMeltAnalysisSettings.toNegateDerivative);
		
		// Row model that supplies well positions from the run layout and the device's well count.
		ListTableModel<Position> positionModel = PCRViewUtils.buildPositionModel(
			layoutRef, wellCountProp);		
		
		final Prop<PCRTarget> selectedTarget = 
			PathPropBuilder.fromRef(PCRTarget.class, ref).
			via(MeltAnalysis.toMeltSettings).
			to(MeltAnalysisSettings.toTarget);	
		
		// A second path to the thresholds, through HMeltAnalysisSettings and with
		// ReadOnlyProcessor applied; it is given only to the call row view.
		final Prop<CList<HThreshold>> tempLimitsList = 
			PathPropBuilder.listFromRef(HThreshold.class, "thresholds", ref, ReadOnlyProcessor.<CList<HThreshold>>get()).
			via(MeltAnalysis.toMeltSettings).
			to(HMeltAnalysisSettings.toThresholds);
				
		MeltCallRowView callRowView = new MeltCallRowView(tempLimitsList);
		// One row per melt call, with cells supplied by MeltCallRowView.
		ListTableModel<MeltCall> callModel = new ListTableModel<MeltCall>(callsRef, callRowView);		
		
		//We want to access wells directly by position, so grab the values directly
		BeanRowView<Well> wellRowView = new BeanRowView<Well>(new Well());
		ListTableModel<Well> wellModel = new ListTableModel<Well>(wellsRef.value(), wellRowView, true, "#", 1);		
		
		//Exclusions
		Reference<CList<AnalysisExclusion>> exclusionsRef =
			PathPropBuilder.listFromRef(AnalysisExclusion.class, ref).
			via(MeltAnalysis.toMeltSettings).
			via(MeltAnalysisSettings.toExclusions).
			toRef(AnalysisExclusionList.toExclusions);
		BeanRowView<AnalysisExclusion> exclusionRowView = new BeanRowView<AnalysisExclusion>(new AnalysisExclusionDefault());
		// Exclusion rows come from the settings' exclusion list; exclusionsRef is also used later
		// by the include and exclude buttons.
		ListTableModel<AnalysisExclusion> exclusionModel = new ListTableModel<AnalysisExclusion>(exclusionsRef, exclusionRowView);
		
		//Calculation for targets being used
		//Just return the selected target, as list.
		Calculation<List<PCRTarget>> targetsCalculation = BuildCalculation.on(selectedTarget).returning(new Source<List<PCRTarget>>() {

			@Override
			public List<PCRTarget> get() throws NoInstanceAvailableException {
				List<PCRTarget> res = new ArrayList<PCRTarget>(1);
				PCRTarget sel = selectedTarget.get();
				if(sel != null) res.add(sel);
				return res;
			}
		});
		
		//Well type tables, needs to be a calculated list for targets
		ListTableModel<Well> treeTable = SampleDataDefaultViewFactory.makeWellTypesTableModel(
				wellsRef, ListPropDefault.calculated(PCRTarget.class, "selectedTargetAsList", targetsCalculation));		
		
		// The order of these models is the order of their columns in the composite model.
		// ResultsColumnLayout sets widths by absolute column index, so reordering here changes
		// which column each width applies to.
		List<ListTableModel<?>> tableModels = new LinkedList<ListTableModel<?>>();		
		tableModels.add(exclusionModel);
		tableModels.add(positionModel);
		tableModels.add(wellModel);
		tableModels.add(treeTable);
		tableModels.add(callModel);
				
		ColumnCompositeTableModel tableModel = new ColumnCompositeTableModel(tableModels);
		
		// The table is bound to wellSelection, the same SetProp the graphs, plates and tracker
		// use.
		MultiSelectionListTableView tableView = new MultiSelectionListTableView(tableModel, wellSelection,
			new ResultsColumnLayout(), true);
		
		tableView.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
		// Well-specific renderers are set after the Position renderer; the Double renderer that
		// follows replaces any earlier Double renderer.
		SampleDataDefaultViewFactory.setRenderersForWells(tableView);
		
		//Format doubles to two decimal places
		tableView.setDefaultRenderer(Double.class, new FormattedNumberCellRenderer(true, new DecimalFormat("0.00")));
		
		//Add the table
		views.add(tableView);
		
		// Problems reported by the analysis; the same reference feeds both the list and the
		// problems summary used as a card header.
		Reference<CList<Problem>> problemsRef = PathPropBuilder.listFromRef(Problem.class, ref).
			toRef(Analysis.toProblems);						
		TableRowViewDirect<Problem> problemRowView = new TableRowViewDirect<Problem>(Problem.class,
			"Problem");
		ListTableView<Problem> problemsView = 
			new ListTableView<Problem>(problemsRef, problemRowView);		
		problemsView.setDefaultRenderer(Problem.class,
			new IconAndHTMLCellRenderer(ProblemRenderer.get()));
		//Hide the headings
		problemsView.removeHeader();
		// Rows are 48 pixels tall to fit the icon-and-HTML problem renderer, since the header has
		// been removed.
		problemsView.setRowHeight(48);
		views.add(problemsView);
		JScrollPane problemsScroller = new JScrollPane(problemsView.getComponent());
		// A 10x10 preferred size stops the scroll pane from asking for the full height of the
		// problems table, so the card layout decides its size.
		problemsScroller.setPreferredSize(new Dimension(10, 10));
		
		//Settings
		Reference<HMeltAnalysisSettings> settingsRef = PathPropBuilder.
			fromRef(HMeltAnalysisSettings.class, ref).
			toRef(MeltAnalysis.toMeltSettings);	
		// All targets in the experiment's sample data, offered as choices by the settings views.
		Prop<CList<PCRTarget>> targetsProp = Props.listFromRef(PCRTarget.class, ref).
			via(MeltAnalysis.toExperiment).
			via(Experiment.toSampleData).
			to(SampleData.toTargets);
		MeltAnalysisSettingsViews settingsViews = new MeltAnalysisSettingsViews(settingsRef, targetsProp); 
		
		//Display raw curves
		ScatterGraphView rawCurvesView = makeGraph(callsRef.value(), wellsRef.value(), wellSelection, 
			true, layoutRef.value(), wellCountProp, negateDerivativeProp);		
		// Raw melt curves; same calls, wells and selection as the derivative graph, but with the
		// raw flag set to true.
		views.add(rawCurvesView);
		
		//Display derivative curves
		ScatterGraphView graphView = makeGraph(callsRef.value(), wellsRef.value(), wellSelection, 
			false, layoutRef.value(), wellCountProp, negateDerivativeProp);		
		// Derivative graph; this one also gets the threshold editor and the edit button below.
		views.add(graphView);
		
		//Setup editing of peaks
		ScatterGraphDataSource scatterDataSource = graphView.getDataSource();		
				
		// The editor works on the thresholds reference from settingsViews, not on peaksProp, and
		// receives the edit permission both as a constructor argument and through
		// enableEditing(false) below.
		MoverEditor editor = new MoverEditor(scatterDataSource.settings(), settingsViews.getThresholdsReference(), "threshold", PCR.settings().canEditAnalysisSettings());
		if(!PCR.settings().canEditAnalysisSettings()) editor.enableEditing(false);
		// One mover instance is registered for both threshold classes, so plain thresholds and
		// melt peak regions are dragged the same way.
		HThresholdMover mover = new HThresholdMover(true);
		
		editor.setMover(HThresholdDefault.class, mover);
		editor.setMover(MeltPeakRegion.class, mover);
		
		// The key "threshold" must match the key used by addButton and by the active mode set
		// below, so that the button and the default mode select this editor.
		graphView.add("threshold", editor, editor);
		
		// The button, and the mode being active by default, exist only when analysis settings may
		// be edited; otherwise the editor is attached but has editing turned off.
		if (PCR.settings().canEditAnalysisSettings()) {
			// Add a button to activate threshold editing
			ButtonHandler threshButton = 
					new ButtonHandler(5);
			graphView.addButton("threshold", threshButton, new ButtonOverlay(threshButton,
							PCRIcons.getImage(IconFactory.IconSize.SMALL, "pcr", "edit-h-threshold")));
			// Make threshold editing active by default
			((GraphSettings) scatterDataSource.settings().get()).active().set("threshold");
		}
		
		// Both plate panels add their own sub-views to the views list as they build them.
		JPanel plateSamplePanel = makePlateSamplePanel(views, layoutRef, wellSelection, wellsRef);
		JPanel plateTmPanel = makePlateTmPanel(views, ref, peaksProp, layoutRef, 
			wellSelection, callsRef, wellCountProp);
		
		//Setup exporter
		PCR.ExportButton exportButton = PCR.exportButtonAndCopyKeysFor(tableView.getComponent(), 
			TAControl.EXPORTER);
		
		//Setup inclusion/exclusion
		JButton includeButton = PCR.exclusionBySelectionButton(wellSelection, exclusionsRef.value(),
			true);
		// The two buttons differ only in their last flag: true is passed to the include button and
		// false to the exclude button. Both act on the current wellSelection.
		JButton excludeButton = PCR.exclusionBySelectionButton(wellSelection, exclusionsRef.value(),
			false);
		
		JScrollPane tableScroller = new JScrollPane(tableView.getComponent());
		// The tracker gets the table's row sorter along with the shared selection and the scroll
		// pane.
		ScrollingItemTracker<Well> tracker = 
			new ScrollingItemTracker<Well>(wellsRef, wellSelection, tableScroller,
				tableView.getComponent().getRowSorter());		
		views.add(tracker);
		JPanel tableExportPanel = PCRViewUtils.buildTableTrackerExport(tableScroller, 
			tracker.getComponent(), includeButton, excludeButton, exportButton);
		
		// Three cards: table, sample plate and Tm plate; their order is the order they are shown
		// in.
		List<CardComponent> tableCards = new ArrayList<CardComponent>();
		tableCards.add(new CardComponent(tableExportPanel, 
				"Results as Table"));
		
		tableCards.add(new CardComponent(plateSamplePanel, 
				"Samples as Plate"));
		
		tableCards.add(new CardComponent(plateTmPanel, 
				"Tm as Plate"));
		
		CardsBuilderComponent tableCardsComponent = CardsBuilder.build(tableCards);


		//Setup the issues panel
		JView problemsSummaryView = ProblemsSummaryViewFactory.makeView(problemsRef.value());
		views.add(problemsSummaryView);				
		
		
		List<CardComponent> graphCards = new ArrayList<CardComponent>();
		graphCards.add(new CardComponent(graphView.getComponent(), 
				"Melt Peaks"));	
		
		graphCards.add(new CardComponent(rawCurvesView.getComponent(), 
				"Melt Curve"));	

		
		// This card's header is the problems summary component rather than a text title.
		graphCards.add(new CardComponent(problemsScroller, 
				problemsSummaryView.getComponent()));
		
		CardsBuilderComponent graphCardsComponent = CardsBuilder.build(graphCards);

		
		
		//Make a 3 panel (2 panel without settings editing), with tables and graphs
		JComponent settingsComponent = settingsViews.getMainView().getComponent();
		// When settings may not be edited, the settings component is left out entirely and the
		// graphs and tables split the space evenly (0.5). Otherwise a three-pane split puts the
		// settings first.
		JSplitPane splitPane = null;
		if(!PCR.settings().canEditAnalysisSettings()) {			
			splitPane = 
				ViewUtils.make2Panes(graphCardsComponent, tableCardsComponent, PCR.splitPanesEnabled(), 0.5);
		} else {
			splitPane = ViewUtils.make3Panes(settingsComponent, graphCardsComponent, tableCardsComponent, 
					PCR.splitPanesEnabled());
		}
		
		// The composite view owns every view added to the list; the settings views and the
		// combined range editor are not in it.
		return new CompositeView<>(views, splitPane, false);		
	}
	
	/**
	 * Builds one scatter graph over the melt calls. The raw flag picks the curve type and the
	 * y-axis title; the layout and well count are used only to name positions in the tooltip.
	 */
	private static ScatterGraphView makeGraph(final Prop<CList<MeltCall>> callsProp, 
			Prop<CList<Well>> wells, Prop<? extends CCollection<Integer>> wellIndices, 
				final boolean raw, final Prop<Layout> layoutProp, 
				final Prop<Integer> wellCount, final Prop<Boolean> negateDerivativeProp) {
		
		CurvesCalculation jfCurvesCalculation = new CurvesCalculation(callsProp, wells, raw);
				
		// The graph settings are built on the well indices, so the graph shares the well selection
		// passed in.
		GraphSettings graphSettings = new GraphSettings(wellIndices);
		graphSettings.quality().set(true);
		// Message shown by the graph when it has no data.
		graphSettings.nullData().set(PCR.standardAnalysisEmptyDataMessage());
		final ScatterGraphDataSource scatterDataSource = 
			new ScatterGraphDataSourceDefault(graphSettings, jfCurvesCalculation);
		ScatterGraphView graphView = new ScatterGraphView(scatterDataSource, true);
		
		ScatterGraphActions.enableZoom(scatterDataSource, graphView);
		PCR.enableSave(scatterDataSource, graphView);
		
		GraphSettings settings = scatterDataSource.settings().get();
		settings.xStyle().get().axisTitle().set("Temperature (\u2103)");
		
		// Recalculated when negateDerivativeProp changes. The raw graph always shows "RFU". The
		// derivative graph shows "dF/dT", or "-dF/dT" when negation is on.
		Prop<String> yAxisContent = Props.calculated(String.class,
				"yAxisTitle", negateDerivativeProp).returning(
				new Source<String>() {
					@Override
					public String get()
							throws NoInstanceAvailableException {
						return raw ? "RFU" : 
							((negateDerivativeProp.get() ? "-" : "")
							+ "dF/dT");
					}
				});
		AxisStylerWithTitle axisStyler = new AxisStylerWithTitle(
				yAxisContent);
		settings.yStyle().set(axisStyler);

		
		//Setup point selection in text form
		ScatterGraphActions.enableSelect(scatterDataSource, graphView);
		
		// The first transformer maps a series to (id, call), using the id as an index into the
		// calls list. The second turns that pair into three values, whose order must match the
		// three column titles.
		TextRenderer infoRenderer = 
			TooltipHelp.transformRenderer(new Transformer<ScatterData, Pair<Integer, MeltCall>>() {

				@Override
				public Pair<Integer, MeltCall> transform(ScatterData a) {
					MeltCall mc = null;
					CList<MeltCall> calls = callsProp.get();
					// Works because CurvesCalculation gave each series the index of its call; when
					// the calls list is null, the pair carries a null call.
					if (calls != null) mc = calls.get(a.id());
					return new Pair<Integer, MeltCall>(a.id(), mc);
				}					
			}, 
			Arrays.asList("Position", "Sample", "Tms"),
			new Transformer<Pair<Integer, MeltCall>, Iterable<Object>>() {

				@Override
				public Iterable<Object> transform(Pair<Integer, MeltCall> a) {
					List<Object> ret = new ArrayList<Object>();
					ret.add(PCR.positionName(a.a(), layoutProp, wellCount));	
					ret.add(PCR.sampleName(a.a(), wells));
					MeltCall c = a.b();
					// With no call, the Tms column is shown as an empty string instead of failing.
					if (c == null) {
						ret.add("");
					} else {
						ret.add(c.meltPeaksString().get());
					}
					return ret;
				}

				
			
			});
		
		// Tooltips reuse the same info renderer and graph settings.
		ScatterGraphActions.enableTooltips(graphView, scatterDataSource, new ScatterGraphTooltipRenderer(infoRenderer, graphSettings));
		
		return graphView;
		
	}

	

	
	/**
	 * Builds the plate coloured by the Tm of each well's peak in the chosen peak area, with a
	 * colour bar and range controls. The colour range comes from a chain of calculated props: two
	 * automatic candidate ranges, one final range chosen by range type, and a read-only copy of it
	 * for display.
	 */
	private static JPanel makePlateTmPanel(List<View> views,
																				 final Reference<? extends MeltAnalysis> ref, 
			Prop<CList<HThreshold>> peaks, Reference<Layout> layout, 
			Prop<? extends CCollection<Integer>> indeces, Reference<CList<MeltCall>> callsRef, 
			final Prop<Integer> wellCount) {
		
		// Range stored in the analysis view settings; it holds min, max, an auto flag and a type
		// string.
		final Reference<ManualRange> rangeXYRef = PathPropBuilder.fromRef(ManualRange.class, ref).via(
				MeltAnalysis.toViewSettings).toRef(MeltAnalysisViewSettings.toManualTmRange);
		
		Prop<ManualRange> xyRange = rangeXYRef.value();
		// Edits the stored min and max directly; it is placed inside hidingView below.
		BeanEditor beanEditor = BeanEditor.create(rangeXYRef,
				Arrays.asList("min", "max"));
		views.add(beanEditor);
		
		BooleanPropCheckboxEditor autoEditor = BooleanPropCheckboxEditor
				.create(PathPropBuilder.editableFromRef(Boolean.class, ref).via(
						MeltAnalysis.toViewSettings).via(
						MeltAnalysisViewSettings.toManualTmRange).to(
						ManualRange.toAuto), Props.create("autoName", PropUtils.localisedName(MeltAnalysisViewFactory.class, "tmAutoRange")));
		views.add(autoEditor);
						
		// Drop-down over the thresholds list; its selection is the peak area used for every Tm and
		// range calculation below.
		final ListComboView<HThreshold> threshold = 
			ListComboView.create(peaks, HThreshold.class, true, true);
		views.add(threshold);
		
		final Prop<HThreshold> threshProp = threshold.getReference().selection();
		
		final Prop<String> rangeTypeProp = PathPropBuilder.editableFromRef(String.class, ref)
				.via(MeltAnalysis.toViewSettings).via(
				MeltAnalysisViewSettings.toManualTmRange).to(ManualRange.toType);
		// The range type choices come from MeltAnalysisViewSettings.rangeOptionsListContents,
		// whose first three entries are matched by position in finalCalculation and
		// fillCalculation.
		Prop<CList<String>> contentProp = Props.createList(String.class, "rangeOptionsList", 
				MeltAnalysisViewSettings.rangeOptionsListContents);
		final ListComboView<String> types = ListComboView.create(String.class, contentProp, rangeTypeProp);
		views.add(types);

		// Fallback range of 50 to 100, used whenever the analysis, its state or the selected area
		// is unavailable.
		final Vec defaultRange = Vecs.xy(50d, 100d);
		// First automatic candidate: the bounds of the selected peak area, but only while the
		// analysis state is UP_TO_DATE. An area from 78 to 86 gives (78, 86).
		Calculation<Vec> tentativeMaxCalculation = 
			BuildCalculation.on(threshProp, ref).returning(new Source<Vec>() {

				@Override
				public Vec get()
						throws NoInstanceAvailableException {
					Prop<? extends MeltAnalysis> prop = ref.value();
					if (prop == null)
						return defaultRange;
					MeltAnalysis m = prop.get();
					if (m == null)
						return defaultRange;
					if (!AnalysisState.UP_TO_DATE.equals(m
							.state().get())) {
						return defaultRange;
					}
					if(threshProp.get() == null) return defaultRange;
					return Vecs
							.xy(
									threshProp.get().minX()
											.get(),
									threshProp.get().maxX()
											.get());
				}

			});
		
		// Second automatic candidate: the narrowest span covering every Tm that lies inside the
		// selected area, among the selected wells only. With an area of 75 to 90 and selected-well
		// peaks at 80.2, 82.5 and 95, the result is (80.2, 82.5).
		Calculation<Vec> tentativeMaxCalculation2 = 
			BuildCalculation.on(threshProp, callsRef, indeces, ref).returning(new Source<Vec>() {

				@Override
				public Vec get()
						throws NoInstanceAvailableException {
					Prop<? extends MeltAnalysis> prop = ref.value();
					if (prop == null)
						return defaultRange;
					MeltAnalysis m = prop.get();
					if (m == null)
						return defaultRange;
					if (!AnalysisState.UP_TO_DATE.equals(m
							.state().get())) {
						return defaultRange;
					}		
					if(threshProp.get() == null) return defaultRange;
					double minThresh = threshProp.get().minX().get();
					double maxThresh = threshProp.get().maxX().get();
					double minTm = Double.POSITIVE_INFINITY;
					double maxTm = Double.NEGATIVE_INFINITY;
					
					// The index counts every call, null or not, so it lines up with the well
					// indices in the selection.
					int index = 0;
					for (MeltCall c : callsRef.value().get()) {
						if (c != null && indeces.get().contains(index)) {
							for (MeltPeak p : c.meltPeaks().get()) {
								if (p != null) {
									double tm = p.getTemperature();
									// The bounds are inclusive, so a Tm exactly on an area edge
									// counts.
									if (tm >= minThresh && tm <= maxThresh) {
										minTm = Math.min(minTm, tm);
										maxTm = Math.max(maxTm, tm);
									}
								}
							}
						}
						index++;
					}
					// If no Tm matched, the minimum is still positive infinity, so the area bounds
					// are returned. A single matching Tm gives a range whose min equals its max.
					if(Double.isInfinite(minTm) || Double.isInfinite(maxTm) || Double.isNaN(minTm) || Double.isNaN(maxTm)) { //No Tm in range, fall back to the peak area bounds
						return Vecs
						.xy(
								threshProp.get().minX()
										.get(),
								threshProp.get().maxX()
										.get());	
					} else {
						return Vecs
						.xy(
								minTm,
								maxTm);
					}
				}

			});
	
		
		final CalculatedProp<Vec> tentativeMax = new CalculatedProp(PropName.create(Vec.class, "autoRange"), tentativeMaxCalculation);
		final CalculatedProp<Vec> tentativeMax2 = new CalculatedProp(PropName.create(Vec.class, "autoRange2"), tentativeMaxCalculation2);
		
		// Picks the plate colour range by the stored type string: the first option uses the stored
		// min and max, the second uses the area bounds, and the third uses the Tm span. A null
		// stored range, or a type matching none of them, gives the default range.
		Calculation<Vec> finalCalculation = 
			BuildCalculation.on(tentativeMax, tentativeMax2, xyRange).returning(new Source<Vec>() {

			@Override
			public Vec get() throws NoInstanceAvailableException {
				ManualRange rangeFromXY = xyRange.get();
				if (rangeFromXY == null) {
					return defaultRange;
				} else {
					if (MeltAnalysisViewSettings.rangeOptionsListContents.get(0).equals(rangeFromXY.type().get())) {
						return Vecs.xy(rangeFromXY.min().get(), rangeFromXY.max().get());	
					} else if (MeltAnalysisViewSettings.rangeOptionsListContents.get(1).equals(rangeFromXY.type().get())) {
						return tentativeMax.get();										
					} else if (MeltAnalysisViewSettings.rangeOptionsListContents.get(2).equals(rangeFromXY.type().get())) {
						return tentativeMax2.get();										
					} 
					return defaultRange;
				}

			}
			
		});

		final CalculatedProp<Vec> finalRange = new CalculatedProp<Vec>(PropName.create(Vec.class, "finalScale"), finalCalculation);
		
		// Repackages the final range as a ManualRange that keeps the current type, so a bean
		// editor can display the computed min and max.
		CalculatedProp<ManualRange> combinedRefRaw = new CalculatedProp<ManualRange>(PropName.create(ManualRange.class, "rangeRef"), 
				BuildCalculation.on(finalRange, rangeTypeProp).returning(new Source<ManualRange>() {

					@Override
					public ManualRange get()
							throws NoInstanceAvailableException {					
						return new ManualRange(finalRange.get().x(), finalRange.get().y(), rangeTypeProp.get());
					}
					
				}));
		
		//Need to express this one way to get things to work with the editor, while calculating it elsewhere
		Reference<ManualRange> combinedRef = ReferenceDefault.create(combinedRefRaw);
		
		// Shows the computed range with a locked flag of true; it is placed inside hidingView2
		// below.
		BeanEditor combinedEditor = BeanEditor.create(combinedRef,
				Arrays.asList("min", "max"), Props.create("locked", true));
		
		// True when the stored type is the first option, the range is null, or the type is
		// unknown; false for the second and third options. This mirrors the branches of
		// finalCalculation.
		Calculation<Boolean> fillCalculation = 
			BuildCalculation.on(xyRange).returning(new Source<Boolean>() {

				@Override
				public Boolean get()
						throws NoInstanceAvailableException {				
					ManualRange rangeFromXY = xyRange.get();
					if (rangeFromXY == null){
						return true;						
					} else {
						if (MeltAnalysisViewSettings.rangeOptionsListContents.get(0).equals(rangeFromXY.type().get())) {
							return true;	
						} else if (MeltAnalysisViewSettings.rangeOptionsListContents.get(1).equals(rangeFromXY.type().get())) {
							return false;										
						} else if (MeltAnalysisViewSettings.rangeOptionsListContents.get(2).equals(rangeFromXY.type().get())) {
							return false;										
						} 
					}
					return true;

				}
				
			});
		
		CalculatedProp<Boolean> manual = new CalculatedProp<Boolean>(PropName.create(Boolean.class, "isManual"), fillCalculation);

		// Both hiding views use the same flag, with opposite booleans, and are put in the same
		// grid cell (3, 7) further down.
		HidingView hidingView = new HidingView(manual, true, beanEditor.getComponent());
		views.add(hidingView);
		
		HidingView hidingView2 = new HidingView(manual, false,
				combinedEditor.getComponent());
		views.add(hidingView2);
		
		// Builds the per-well list that the plate colours. For each call it takes the peak whose
		// position among the call's peaks equals the selected threshold's position in the
		// thresholds list. With thresholds [A, B] and B selected, pIndex is 1: a call with one
		// peak yields null and a call with two yields its second peak.
		Calculation<List<MeltPeak>> c = BuildCalculation.on(callsRef.value(), threshProp, peaks, wellCount).returning(
				new Source<List<MeltPeak>>() {

					@Override
					public List<MeltPeak> get()
							throws NoInstanceAvailableException {
						List<MeltPeak> peakAreas = new ArrayList<MeltPeak>();

						// With no selection or no thresholds list, the result is wellCount nulls,
						// so the plate still has an entry for every well.
						if (threshProp.get() == null
								|| peaks.get() == null) {
							while (peakAreas.size() < wellCount.get()) {
								peakAreas.add(null);
							}
							return peakAreas;
						}

						HThreshold threshold = threshProp.get();
						int pIndex = peaks.get().indexOf(threshold);

						// A selection that is no longer in the thresholds list gets the same
						// all-null result.
						if (pIndex < 0) {
							while (peakAreas.size() < wellCount.get()) {
								peakAreas.add(null);
							}
							return peakAreas;
						}

						CList<MeltCall> calls = callsRef.value().get();
						// calls may be null here, as in CurvesCalculation.
						if (calls == null || calls.isEmpty()) {
							while (peakAreas.size() < wellCount.get()) {
								peakAreas.add(null);
							}
						} else {
							for (MeltCall call : calls) {
								MeltPeak peak = null;
								// Calls with too few peaks, and null calls, keep their slot as
								// null so list positions stay aligned with wells.
								if (call != null && pIndex < call.meltPeaks().get().size()) {
									peak = call.meltPeaks().get().get(pIndex);
								}
								peakAreas.add(peak);
							}
						}

						return peakAreas;
					}

				});
		
		Reference<CList<MeltPeak>> peaksRef = ReferenceDefault.create(ListPropDefault.calculated(MeltPeak.class,
				"meltPeaks", c));
		// The stamp and the colour bar share finalRange and MeltPeakStamp.COLORMAP, so well
		// colours and the bar's scale agree.
		Pattern<MeltPeak> pattern = new Pattern<MeltPeak>(
				layout, new MeltPeakStamp(finalRange), peaksRef, indeces);
		
		views.add(pattern);
		
		pattern.enableTooltips();

		ColorBar colorBar = new ColorBar(new DecimalFormat("#.#"), finalRange);
		colorBar.colorMap().set(MeltPeakStamp.COLORMAP);

		JPanel patternPanel = new JPanel(new BorderLayout());
		patternPanel.add(pattern.getComponent(), BorderLayout.CENTER);
		views.add(colorBar);
		patternPanel.add(colorBar.getComponent(), BorderLayout.EAST);
		JPanel key = MeltPeakStamp.makeKey();
		// Column 1 grows and holds the plate, column 3 holds labels, and column 5 holds controls
		// at a fixed 240 pixels; the plate spans all 12 rows.
		FormLayout layout2 = new FormLayout(
				"fill:10dlu:grow, 7dlu, right:pref, $lcgap, 240px",
				"pref, 3dlu, pref, 5dlu, " + "pref, 3dlu, pref, "
						+ "3dlu, pref, 5dlu, pref, fill:10dlu:grow");
		DefaultFormBuilder builder2 = new DefaultFormBuilder(layout2);

		CellConstraints cc = new CellConstraints();

		builder2.add(patternPanel, cc.xywh(1, 1, 1, 12));

		builder2.addSeparator("Peak Area for Plate Display", cc.xyw(3, 1, 3));

		builder2.add(new JLabel("Selected Peak Area:"), cc.xy(3, 3));
		builder2.add(threshold.getComponent(), cc.xy(5, 3));

		builder2.addSeparator("Tm display range", cc.xyw(3, 5, 3));
		
		// Both hiding views go in the same cell; which editor is visible depends on the manual
		// flag.
		builder2.add(hidingView.getComponent(), cc.xyw(3, 7, 3));
		builder2.add(hidingView2.getComponent(), cc.xyw(3, 7, 3));
		
		builder2.add(types.getComponent(), cc.xy(5, 9));

		builder2.add(key, cc.xyw(3, 11, 3));
		
		return builder2.getPanel();
	}
	
	/**
	 * Builds the plate coloured by sample, using the same layout and selection as the table, with
	 * the target key beside it.
	 */
	private static JPanel makePlateSamplePanel(List<View> views, Reference<Layout> layout, 
			SetProp<Integer> selected, Reference<CList<Well>> wellsRef) {
		
		Pattern<Well> pattern = new Pattern<Well>(
				layout, WellStamp.get(), wellsRef, selected);
		
		views.add(pattern);
		
		pattern.enableTooltips();

		JPanel patternPanel = new JPanel(new BorderLayout());
		patternPanel.add(pattern.getComponent(), BorderLayout.WEST);

		patternPanel.add(WellStamp.makeTargetKey(),
				BorderLayout.CENTER);

		return patternPanel;
	}
	
	
	/** Manages the placement of columns depending on the number of targets
	 * 
	 */
	private static class ResultsColumnLayout implements ColumnLayout {

		/**
		 * @see org.tornetro.view.table.columns.ColumnLayout#layout(javax.swing.table.TableModel)
		 */
		@Override
		public Iterable<ColumnInfo> layout(TableModel model) {
			// The first six columns are fixed and every column after them is one per target. With
			// 8 columns, targetCols is 2 and columns 6 and 7 are appended.
			int cols = model.getColumnCount();
			int colsBeforeTargets = 6;
			
			//Unviewable
			if(cols < colsBeforeTargets) return new LinkedList<ColumnInfo>();
			int targetCols = cols - colsBeforeTargets;
						
			List<ColumnInfo> c = new LinkedList<ColumnInfo>();
			// The list order differs from the index order: column 0 is emitted fourth, after
			// columns 1, 2 and 3.
			c.add(new ColumnInfoDefault(1, 60, 60, 60)); //Hidden ID
			c.add(new ColumnInfoDefault(2, 40, 40, 60)); //Position (minimise!)
			c.add(new ColumnInfoDefault(3, 45, new TextAreaCellEditor("Edit Well Notes"), new IconAndHTMLCellRenderer(NotableRenderer.get(false)))); //Notes
			c.add(new ColumnInfoDefault(0, 40, 40, 40)); //Active
			c.add(new ColumnInfoDefault(4, 100, 0, 10000)); //Sample			
			c.add(new ColumnInfoDefault(5, 100, 0, 10000));	//Well type		
			
			// Each target column gets the same settings as the sample and well-type columns.
			for(int i = 0; i < targetCols; i++) {
				c.add(new ColumnInfoDefault(colsBeforeTargets+i, 100, 0, 10000));
			}
			return c;
		}
		
	}
	
}
