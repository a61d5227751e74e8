/*
 * Builds the whole Swing view of a quantification analysis from a reference to that analysis. The
 * constructor derives property paths into the analysis, such as wells, layout, calls by dye and by
 * target, settings, quantifiers and problems. It then fills a left and a right card stack with
 * panels chosen by parallel lists of panel kinds and names, and adds a bottom card stack holding
 * the results table and the plate. One HierarchySelectionSet prop is handed to the tables, the
 * plate and every graph, so they all read and write one selection. One target combo drives the
 * selected settings, results and quantifier references. Every view created goes into the views
 * list, which mainView() wraps with the main component; the graph builders send tasks to a Target
 * that keeps them as SynchronousTaskExecutors in the tasks field.
 */
package com.norratro.pcr.view.analysis.quantification;

import com.norratro.gutter.ScrollingItemTracker;
import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.Position;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusion;
import com.norratro.pcr.analysis.AnalysisExclusionDefault;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.CurveCorrectionMode;
import com.norratro.pcr.analysis.cq.CQCall;
import com.norratro.pcr.analysis.cq.CQCallList;
import com.norratro.pcr.analysis.cq.CQDyeResult;
import com.norratro.pcr.analysis.cq.CQDyeSettings;
import com.norratro.pcr.analysis.deconvolution.AdaptiveAmplificationCurveSource;
import com.norratro.pcr.analysis.quantification.AQCallList;
import com.norratro.pcr.analysis.quantification.Quantifier;
import com.norratro.pcr.analysis.quantification.impl.AQCallDefault;
import com.norratro.pcr.analysis.quantification.impl.QAnalysis;
import com.norratro.pcr.analysis.quantification.impl.QAnalysisSettings;
import com.norratro.pcr.analysis.quantification.impl.QAnalysisViewSettings;
import com.norratro.pcr.analysis.quantification.impl.QAnalysisViewSettingsTransient;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.analysis.ProblemsSummaryViewFactory;
import com.norratro.pcr.view.analysis.cq.CQCallParameterCalculation;
import com.norratro.pcr.view.analysis.cq.CQCallSeriesCalculation;
import com.norratro.pcr.view.analysis.cq.CQCallStamp;
import com.norratro.pcr.view.analysis.cq.CallingViewMode;
import com.norratro.pcr.view.analysis.cq.ColorCQSeriesBy;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.wells.SampleDataDefaultViewFactory;
import com.norratro.pcr.view.wells.SectorStamp;
import com.norratro.pcr.view.wells.TargetAssignmentRenderer;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.TargetAssignmentList;
import com.norratro.pcr.wells.TargetList;
import com.norratro.pcr.wells.Well;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.bean.Bean;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.CSet;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.graph.Value;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.generic.TooltipHelp;
import org.tornetro.graph.generic.axis.AxisLimitState;
import org.tornetro.graph.generic.scatter.ScatterData;
import org.tornetro.graph.generic.scatter.ScatterGraphActions;
import org.tornetro.graph.generic.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.generic.scatter.ScatterGraphTooltipRenderer;
import org.tornetro.graph.generic.scatter.ScatterGraphView;
import org.tornetro.graph.generic.selection.HierarchyID;
import org.tornetro.graph.generic.selection.HierarchySelectionSet;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.properties.calculated.impl.CollectionSizeCalculation;
import org.tornetro.properties.calculated.impl.MapLookupCalculation;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.list.selection.MultiSelectionReference;
import org.tornetro.properties.list.selection.impl.MultiSelectionReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropDefault;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.util.ManualRange;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Pair;
import org.tornetro.util.Source;
import org.tornetro.util.Target;
import org.tornetro.util.ViewUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.bean.impl.BeanEditor;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CardsView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.impl.HidingView;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.maplist.impl.MapListTableModelColumnOrder;
import org.tornetro.view.problem.impl.ProblemRenderer;
import org.tornetro.view.table.TableRowView;
import org.tornetro.view.table.TableRowViewListener;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.ListTableView;
import org.tornetro.view.table.impl.MultiSelectionDropDownListView;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;

/**
 * Class for building all views - this simplifies the constructors of analysis views, which do
 * not need to do anything except show a view of this class (although they may still have other
 * views if needed)
 */
public class QAnalysisViews
	<S extends QAnalysisSettings<DS>, DS extends CQDyeSettings<R>, R extends CQDyeResult, A extends QAnalysis<S, DS, R>>
{
	
	/**
	 * List of all the {@link View}s used by the analysis, so they can be disposed of
	 */
	private List<View> views;
	
	/** The view which contains all of the stages (graph views, main results tab, etc)*/
	private JView mainView;
	
	/** The container component */
	private JComponent mainComponent;
	
	/** Reference to currently selected results */
	private Reference<R> selectedResultsRef;
	
	/** Reference to currently selected dye settings */
	private Reference<DS> selectedTargetSettingsRef;
	
	/** A reference to the selected quantifier */
	private Reference<Quantifier> selectedQuantifierRef;
	
	/** The maps of the graph views on each side, indexed by panel name */
	private final Map<String, ScatterGraphView<HierarchyID<Dye>>> leftGraphView =
		new TreeMap<String, ScatterGraphView<HierarchyID<Dye>>>();
	/**
	 * Right-side counterpart of the map above. Both are TreeMaps filled by the graph builders
	 * under the panel name, so when two graphs get the same name on one side, only the later one
	 * can be reached through the getter.
	 */
	private final Map<String, ScatterGraphView<HierarchyID<Dye>>> rightGraphView =
		new TreeMap<String, ScatterGraphView<HierarchyID<Dye>>>();
	
	/** A {@link Prop} that stores the common CQ range used by the graphs */
	private Prop<Vec> cqRange;
	
	/**
     * The list of tasks that are used to build graphs
     */
    private final List<SynchronousTaskExecutor> tasks = new LinkedList<SynchronousTaskExecutor>();
	
	/** Name of the amplification graph panels */
	public static final String AMPLIFICATION_STRING = Messages.getString("QAnalysisViews.amplification");
	
	/**
	 * Builds the views with the standard panels, showing the amplification graph on the left
	 */
	public QAnalysisViews(Class<S> settingsClass, Class<DS> dyeSettingsClass, Class<R> resultsClass,
			Class<A> analysisClass, Reference<? extends A> analysisRef,
			JViewSource<DS> dyeSettingsViewSource)
	{
		// Delegates with no advanced dye-settings source; none of the panels listed here is
		// PARAMETER_GRAPH or ADVANCED_SETTINGS, which are the only kinds that read it. When
		// analysis settings cannot be edited, SETTINGS is dropped, leaving quantifiers and then
		// the amplification graph on the left. Each kinds list is built with the same length and
		// order as its names list, because the main constructor pairs them item by item. The right
		// side is an amplification graph and the notes panel in both cases.
		this(settingsClass, dyeSettingsClass, resultsClass, analysisClass, analysisRef,
				dyeSettingsViewSource,
				null,
				!PCR.settings().canEditAnalysisSettings() ?
						Arrays.asList(CQViewPanels.QUANTIFIERS, CQViewPanels.AMPLIFICATION_GRAPH) :
						Arrays.asList(CQViewPanels.SETTINGS, CQViewPanels.QUANTIFIERS, CQViewPanels.AMPLIFICATION_GRAPH),
				!PCR.settings().canEditAnalysisSettings() ?
						Arrays.asList(Messages.getString("QAnalysisViews.quantifiers"), AMPLIFICATION_STRING) :
						Arrays.asList(Messages.getString("QAnalysisViews.settings"), Messages.getString("QAnalysisViews.quantifiers"), AMPLIFICATION_STRING),
				Arrays.asList(CQViewPanels.AMPLIFICATION_GRAPH, CQViewPanels.NOTES),
				Arrays.asList(AMPLIFICATION_STRING, Messages.getString("QAnalysisViews.notes")));
	}
	
	/**
	 * Builds the views with the parameter graph and advanced settings panels
	 */
	public QAnalysisViews(Class<S> settingsClass, Class<DS> dyeSettingsClass, Class<R> resultsClass,
			Class<A> analysisClass, Reference<? extends A> analysisRef,
			JViewSource<DS> dyeSettingsViewSource,
			DecisionBoundaryViewSource<DS> dyeSettingsViewSourceAdvanced)
	{
		// With editing allowed, the left side is parameter graph, quantifiers and advanced
		// settings, and the parameter graph card takes the settings title; that card holds both
		// the parameter graph and the target settings form. Without editing, only the quantifiers
		// panel remains. The right side is the same as in the standard constructor.
		this(settingsClass, dyeSettingsClass, resultsClass, analysisClass, analysisRef,
				dyeSettingsViewSource,
				dyeSettingsViewSourceAdvanced,
				!PCR.settings().canEditAnalysisSettings() ?
						Arrays.asList(CQViewPanels.QUANTIFIERS) :
						Arrays.asList(CQViewPanels.PARAMETER_GRAPH, CQViewPanels.QUANTIFIERS, CQViewPanels.ADVANCED_SETTINGS),
				!PCR.settings().canEditAnalysisSettings() ?
						Arrays.asList(Messages.getString("QAnalysisViews.quantifiers")) :
						Arrays.asList(Messages.getString("QAnalysisViews.settings"), Messages.getString("QAnalysisViews.quantifiers"), Messages.getString("QAnalysisViews.advanced_settings")) ,
				Arrays.asList(CQViewPanels.AMPLIFICATION_GRAPH, CQViewPanels.NOTES),
				Arrays.asList(AMPLIFICATION_STRING, Messages.getString("QAnalysisViews.notes")));
	}
	
	/**
	 * Builds the views, with the given panel kinds and names for the left and right sides
	 */
	public QAnalysisViews(Class<S> settingsClass, Class<DS> dyeSettingsClass, Class<R> resultsClass,
			Class<A> analysisClass, Reference<? extends A> analysisRef,
			JViewSource<DS> dyeSettingsViewSource,
			DecisionBoundaryViewSource<DS> dyeSettingsViewSourceAdvanced,
			List<CQViewPanels> panelKinds, List<String> panelNames,
			List<CQViewPanels> sideKinds, List<String> sideNames)
	{
		// Must exist before any panel is built, since every builder below appends its views here.
		views = new LinkedList<View>();
		
		// Problems of the analysis; read by the notes panel and by the empty-data message
		// calculation.
		final Reference<CList<Problem>> problems = PathPropBuilder.listFromRef(Problem.class, analysisRef)
				.toRef(Analysis.toProblems);
		
		// Path from analysis to experiment to run to layout; the plate, the results tables and the
		// graph tooltips use it to name well positions.
		final Reference<Layout> layout = PathPropBuilder.fromRef(Layout.class, analysisRef)
				.via(QAnalysis.toExperiment).via(Experiment.toRun).toRef(Run.toLayout);
		
		// The cast narrows the Prop type returned by the path builder; this run-settings prop is
		// the only source of dsAdaptiveSupport.
		@SuppressWarnings("unchecked") final Prop<DeviceRunSettings> drs = (Prop<DeviceRunSettings>)
				Props.fromRef(DeviceRunSettings.class, analysisRef)
				.via(QAnalysis.toExperiment).via(Experiment.toRun).to(Run.toSettings);
		
		// True when the run settings support adaptive deconvolution; the ADVANCED_SETTINGS panel
		// shows or hides its analysis-settings editor by this value.
		@SuppressWarnings("unchecked") final Prop<Boolean> dsAdaptiveSupport = (Prop<Boolean>) Props
				.calculated(Boolean.class, "deviceRunSettingsSupportsAdaptiveDeconvolution", drs)
				.returning(new Source<Boolean>()
				{

					// Reads the current value of drs on each evaluation; drs is final so the
					// anonymous class can capture it.
					@SuppressWarnings("synthetic-access")
					@Override
					public Boolean get() throws NoInstanceAvailableException
					{
						return AdaptiveAmplificationCurveSource
								.deviceRunSettingsSupportsAdaptiveDeconvolution(drs.get());
					}
				});
		
		// Run state feeds the empty-data message and is passed to each graph builder.
		final Prop<RunState> runState = PathPropBuilder
				.fromRef(RunState.class, analysisRef).to(QAnalysis.toRunState);
		
		// Wells of the experiment's sample data. Their list order defines the well indices that
		// the selection, the plate tooltips and the graph tooltips use.
		final Reference<CList<Well>> wells = PathPropBuilder
				.listFromRef(Well.class, analysisRef)
				.via(QAnalysis.toExperiment).via(Experiment.toSampleData)
				.toRef(SampleData.toWells);
		// Well count comes from the device summary, not from the size of the wells list; it is
		// passed together with the layout wherever a position name or quantifier plate is drawn.
		final Prop<Integer> numWells = PathPropBuilder
				.fromRef(Integer.class, analysisRef)
				.via(QAnalysis.toExperiment).via(Experiment.toRun).via(Run.toSummary)
				.to(DeviceSummary.toWellCount);
		
		// Analysis settings bean, edited field by field in the ADVANCED_SETTINGS panel.
		final Reference<S> analysisSettingsRef = PathPropBuilder
				.fromRef(settingsClass, analysisRef)
				.toRef(QAnalysis.toQSettings());
		
		// View settings bean; ADVANCED_SETTINGS edits only its showEarlyCycles field.
		final Reference<QAnalysisViewSettings> viewSettingsRef = PathPropBuilder
				.fromRef(QAnalysisViewSettings.class, analysisRef)
				.toRef(QAnalysis.toViewSettings);
		
		//Targets analysed in this analysis
		Prop<CList<PCRTarget>> targetList = (Prop<CList<PCRTarget>>) PathPropBuilder
				.listFromRef(PCRTarget.class, analysisRef).to(QAnalysis.toAnalysedTargets);
		// Analysed dyes. Amplification graphs store their chosen dyes as indices into this list.
		Prop<CList<Dye>> dyeList = (Prop<CList<Dye>>) PathPropBuilder
				.listFromRef(Dye.class, analysisRef).to(QAnalysis.toAnalysedDyes);
		
		//Selection shared by the tables, plate and graphs
		Prop<HierarchySelectionSet<Dye>> selectedCalls = (Prop<HierarchySelectionSet<Dye>>) (Prop<?>) Props
				.create(HierarchySelectionSet.class, "indicesProp", new HierarchySelectionSet<Dye>());
		//selection changes are not recorded for undo
		selectedCalls.get().features().putMetadata("Do not undo");
		
		//List combo view for selecting the target to analyse
		ListComboView<PCRTarget> tsettingsView = ListComboView
				.create(targetList, PCRTarget.class, true, true);
		// Registered for disposal with the rest. Its selection prop becomes the single selected
		// target for the whole view.
		views.add(tsettingsView);
		// The QUANTIFIERS panel builds a second combo on this same prop, so both selectors move
		// together, and the three lookups below follow it.
		Prop<PCRTarget> selectedTargetRef = tsettingsView.getReference()
				.selection();
		
		
		// Map from target to dye settings inside the analysis settings; the parameter graph reads
		// it to decide whether to show and to build its decision boundary views.
		final Prop<CMap<PCRTarget, DS>> selectedMap = (Prop<CMap<PCRTarget, DS>>) PathPropBuilder
				.mapFromRef(PCRTarget.class, dyeSettingsClass, analysisRef)
				.via(QAnalysis.toQSettings()).to(QAnalysisSettings.Paths
						.toTargetSettings());
		// Looks up the selected target in the settings map, so the settings editor built from this
		// reference switches content when the target combo changes.
		selectedTargetSettingsRef = MapLookupCalculation.createRef(dyeSettingsClass,
				selectedMap, selectedTargetRef);
		
		// Same lookup in the results map, exposed through getSelectedResultsRef.
		selectedResultsRef = MapLookupCalculation.createRef(resultsClass,
				(Prop<CMap<PCRTarget,R>>) PathPropBuilder.mapFromRef(PCRTarget.class, resultsClass, analysisRef)
				.to(QAnalysis.toResults()), selectedTargetRef);

		Prop<CMap<PCRTarget, Quantifier>> quantifiers = (Prop<CMap<PCRTarget, Quantifier>>) PathPropBuilder
				.mapFromRef(PCRTarget.class, Quantifier.class, analysisRef).to(QAnalysis.toQuantifiers);
		
		// Quantifier of the selected target, shown by every QUANTIFIERS panel.
		selectedQuantifierRef = MapLookupCalculation.createRef(Quantifier.class, quantifiers, selectedTargetRef);
		
		//calls by dye
		Prop<CMap<Dye, CQCallList>> callsByDye = (Prop<CMap<Dye, CQCallList>>) PathPropBuilder
				.mapFromRef(Dye.class, CQCallList.class, analysisRef).to(QAnalysis.toCallsByDye);
		// Calls keyed by target rather than by dye; only the parameter graphs use this form.
		Prop<CMap<PCRTarget, CQCallList>> calls = (Prop<CMap<PCRTarget, CQCallList>>) PathPropBuilder
				.mapFromRef(PCRTarget.class, CQCallList.class, analysisRef).to(QAnalysis.toCalls);
		
		// Standard, non-extended results table on the shared selection; the private builder also
		// adds it to views.
		MultiSelectionListTableView resultsByDyeView = buildResultsByDyeView(
				callsByDye, analysisRef, selectedCalls, wells, dyeList, layout, false);
		// The table is wrapped first because the tracker below is given this scroll pane.
		JScrollPane scrollPane = new JScrollPane(resultsByDyeView.getComponent());
		
		// Takes the wells, the shared selection, the scroll pane and the table's row sorter, so it
		// can only be built after the table exists.
		ScrollingItemTracker trackerPanel = new ScrollingItemTracker<>(
				wells, selectedCalls, scrollPane, resultsByDyeView
						.getComponent().getRowSorter());
		views.add(trackerPanel);
		
		// Export button and copy keys bound to the standard table component.
		PCR.ExportButton export = PCR
				.exportButtonAndCopyKeysFor(resultsByDyeView.getComponent());
		// Exclusion list inside the analysis settings; the two buttons below edit it from the
		// current selection.
		Prop<CList<AnalysisExclusion>> exclusionList = (Prop<CList<AnalysisExclusion>>) PathPropBuilder
				.listFromRef(AnalysisExclusion.class, analysisRef)
				.via(QAnalysis.toQSettings())
				.via(QAnalysisSettings.toExclusions)
				.to(AnalysisExclusionList.toExclusions);
		// Built with true here and with false for the next button, otherwise from the same
		// selection and exclusion list.
		JButton addFromSelection = PCR.exclusionBySelectionButton(
				selectedCalls, exclusionList, true);
		JButton removeFromSelection = PCR.exclusionBySelectionButton(
				selectedCalls, exclusionList, false);
		// Lays out the table pane, the tracker, both exclusion buttons and the export button as
		// the first bottom card.
		JPanel resultsByDyePanel = PCRViewUtils.buildTableTrackerExport(
				scrollPane, trackerPanel.getComponent(), addFromSelection,
				removeFromSelection, export);
		
		// Settings editor for whichever target is selected; it is built from the lookup reference,
		// so it follows the combo.
		JView tsettings = dyeSettingsViewSource.get(selectedTargetSettingsRef);
		views.add(tsettings);
		
		//plate view of results
		JPanel plateView = makePlateSamplePanel(layout, selectedCalls, wells, dyeList, callsByDye);
		
		// Common Cq range handed to every graph. makePlateCQPanel, when called, replaces this
		// field with its own calculated range.
		cqRange = PathPropBuilder.fromRef(Vec.class, analysisRef).to(QAnalysis.toCQRange);
		
		// Bottom card stack: the results table, then the plate, and in god or mpdf mode an
		// extended table as a third card.
		List<CardComponent> cards = new ArrayList<CardComponent>();
		cards.add(new CardComponent(resultsByDyePanel,
				Messages.getString("QAnalysisViews.results_as_table")));
		cards.add(new CardComponent(plateView,
				Messages.getString("QAnalysisViews.samples_as_plate")));

		// The extended table gets its own scroll pane, tracker, exclusion buttons and export,
		// because a Swing component can have only one parent. It shares the selection and the
		// exclusion list with the standard table.
		if(PCR.godModeEnabled() || PCR.mpdfModeEnabled()) {
			// Passing true selects the seven-column row view and the extended column layout.
			MultiSelectionListTableView extendedResultsByDyeView = buildResultsByDyeView(
					callsByDye, analysisRef, selectedCalls, wells, dyeList, layout, true);
			JScrollPane extendedScrollPane = new JScrollPane(extendedResultsByDyeView.getComponent());
			
			ScrollingItemTracker extendedTrackerPanel = new ScrollingItemTracker<>(
					wells, selectedCalls, extendedScrollPane, extendedResultsByDyeView
							.getComponent().getRowSorter());
			views.add(extendedTrackerPanel);
			
			JButton extendedAddFromSelection = PCR.exclusionBySelectionButton(
					selectedCalls, exclusionList, true);
			JButton extendedRemoveFromSelection = PCR.exclusionBySelectionButton(
					selectedCalls, exclusionList, false);
			PCR.ExportButton extendedExport = PCR.exportButtonAndCopyKeysFor(extendedResultsByDyeView.getComponent());
			
			JPanel extendedResultsByDyePanel = PCRViewUtils.buildTableTrackerExport(
					extendedScrollPane, extendedTrackerPanel.getComponent(), extendedAddFromSelection,
					extendedRemoveFromSelection, extendedExport);
			cards.add(new CardComponent(extendedResultsByDyePanel,
					Messages.getString("QAnalysisViews.extended_results_as_table")));
		}
		
		// Built once from the finished card list; it becomes the bottom pane of the split.
		final CardsBuilderComponent cardsComponent = CardsBuilder.build(cards);
		
		//scroll pane for the target settings view
		scrollPane = new JScrollPane(tsettings.getComponent());
		// scrollPane is reused here. It now wraps the target settings view, and this pane is what
		// the SETTINGS and PARAMETER_GRAPH panels place under the target combo.
		scrollPane.setBorder(null);
		scrollPane.setPreferredSize(new Dimension(100, 100));
		// With horizontal scrolling off, the settings view is laid out within the width of the
		// pane.
		scrollPane.setHorizontalScrollBarPolicy(
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		// A separate path prop to the same calls-by-dye map, passed to the amplification graphs
		// for their series and tooltips; callsByDye above serves the tables, the plate and the
		// parameter graphs.
		Prop<CMap<Dye, CQCallList>> callsBD = (Prop<CMap<Dye, CQCallList>>) PathPropBuilder
				.mapFromRef(Dye.class, CQCallList.class, analysisRef).to(QAnalysis.toCallsByDye);
		
		// What text to display if no results are available
		Prop<String> emptyDataMessage = Props
				.calculatedString("desiredEmptyDataMessage", new Calculation<String>()
				{
					// The message is recalculated when the problem list or the run state changes.
					@SuppressWarnings("unchecked")
					@Override
					public Set<? extends Changeable> getSources()
					{
						Set<Changeable> sources = new HashSet<Changeable>();
						sources.add(problems);
						sources.add(runState);
						return sources;
					}
					
					// Only a finished run with at least one ERROR problem gets a custom message;
					// every other case uses the standard empty-data text.
					@Override
					public String calculate()
					{
						// Also check run state, and that problems exist, to
						// return a better message.
						if (runState != null && runState.get() != null)
						{
							// Only AFTER_EXECUTION differs; the other states fall through to the
							// standard message.
							switch (runState.get())
							{
							case AFTER_EXECUTION:
							{
								int errorCount = 0;
								// If the run is complete, list any errors
								String msg = Messages.getString("QAnalysisViews.errors_exist_see_notes");
								// Warnings and other severities are skipped, and each error
								// description is appended followed by a line break.
								for (Problem problem : problems.value().get())
								{
									if (Problem.ProblemSeverity.ERROR.equals(problem.severity().get()))
									{
										msg += problem.description().get() + "<br>";
										errorCount++;
									}
								}
								if (errorCount > 0)
								{
									// Worked example: two errors with descriptions A and B give
									// the prefix string followed by A<br>B<br> and the closing
									// html tag. With no errors, the prefix is discarded.
									msg += "</html>";
									return msg;
								}
								// A finished run with no errors gets the same message as a run
								// that has not started.
								return PCR.standardAnalysisEmptyDataMessage();
							}
							case BEFORE_EXECUTION:
								return PCR.standardAnalysisEmptyDataMessage();
							case DURING_EXECUTION:
								return PCR.standardAnalysisEmptyDataMessage();
							default:
								return PCR.standardAnalysisEmptyDataMessage();
							}
						}
						// Reached when the run state prop or its value is null.
						return PCR.standardAnalysisEmptyDataMessage();
					}
				});
		
		// Target that collects the tasks for building graphs
		final Target<Task> taskTarget = new Target<Task>() {

			@Override
			public void put(Task task) {
				// Each task is wrapped at once in a synchronous executor and kept in the tasks
				// field. The graph builders and selectAllWhileEmpty send their tasks here.
				tasks.add(new SynchronousTaskExecutor(task));
			}
		};
		
		// Cards for the left and right sides
		List<CardComponent> leftCards = new ArrayList<CardComponent>();
		List<CardComponent> rightCards = new ArrayList<CardComponent>();
		
		// Used to track how many of each panel type have been added
		Map<CQViewPanels, Integer> panelToCount = new TreeMap<CQViewPanels, Integer>();
		// Upper limits per panel kind; kinds without an entry may repeat. panelToCount counts
		// across both sides, so a limit holds for the view as a whole.
		Map<CQViewPanels, Integer> limits = new TreeMap<CQViewPanels, Integer>();
		// At most one SETTINGS panel. It places the single target combo and the settings scroll
		// pane, and adding a Swing component to a second container takes it out of the first.
		limits.put(CQViewPanels.SETTINGS, 1);
		
		// Next slot in the transient view settings. It is shared by both sides and by
		// amplification and parameter graphs, so each graph gets its own colour-by, selection and
		// mode entries. Example: with the standard constructor, the left amplification graph takes
		// slot 0 and the right one takes slot 1.
		int graphIndices = 0;
		
		// Create the panels
		for (int side = 0; side < 2; side++) {
			// Side 0 is the left stack from panelKinds and panelNames; side 1 is the right stack
			// from sideKinds and sideNames.
			List<CQViewPanels> panelKindsToUse = (side == 0) ? panelKinds : sideKinds;
			Iterator<CQViewPanels> kinds = panelKindsToUse.iterator();
			List<String> panelNamesToUse = (side == 0) ? panelNames : sideNames;
			Iterator<String> names = panelNamesToUse.iterator();
			List<CardComponent> cardList = (side == 0) ? leftCards : rightCards;
			CellConstraints cc = new CellConstraints();
		
		// go through all kinds and names, use type to decide the panel
	while (kinds.hasNext() && names.hasNext())
	{
		// The loop stops at the shorter of the kinds and names lists, so surplus entries in the
		// longer list are ignored.
		CQViewPanels kind = kinds.next();
		String name = names.next();
		// Counts each kind across both sides, starting at 1 the first time it appears.
		if (!panelToCount.containsKey(kind))
			panelToCount.put(kind, 1);
		else
			panelToCount.put(kind, panelToCount.get(kind) + 1);
		// The check runs after counting, so the first panel over the limit throws; a second
		// SETTINGS panel anywhere fails the whole construction.
		if (limits.containsKey(kind))
		{
			// ensure we are not going over the limit of how many we can have
			if (panelToCount.get(kind) > limits.get(kind))
				throw new IllegalArgumentException("There should be at most " +
						limits.get(kind) + " views of type " + kind);
		}
		switch (kind) {
			// The notes card pairs the problems table pane with a summary view of the same problem
			// list, passed where other cards pass a name.
			case NOTES:
			{
				// Big component 1/2: Viewer for notes about this analysis as a whole
				TableRowViewDirect<Problem> rowProbView =
						new TableRowViewDirect<Problem>(Problem.class, Messages.getString("QAnalysisViews.problem"));
				// The problem list is shown as a one-column table of Problem objects, each drawn
				// as an icon plus HTML, with no header.
				ListTableView<Problem> problemsTableView =
						new ListTableView<Problem>(problems, rowProbView);
				problemsTableView.setDefaultRenderer(Problem.class,
						new IconAndHTMLCellRenderer(ProblemRenderer.get()));
				problemsTableView.removeHeader();
				problemsTableView.setRowHeight(48);
				views.add(problemsTableView);
				JScrollPane probScrollPane = new JScrollPane(
						problemsTableView.getComponent());
				

				// Big component 2/2: Summary of Notes: Warnings (Y). Errors (Y)
				JView problemSummaryOverallView =
						ProblemsSummaryViewFactory.makeView(problems.value());
				
				cardList.add(new CardComponent(probScrollPane, problemSummaryOverallView.getComponent()));
				break;
			}
			// Amplification card for the next graph slot; construction throws once graphIndices
			// has passed the number of slots that QAnalysisViewSettingsTransient reports.
			case AMPLIFICATION_GRAPH:
			{
				// set appropriate index and increment it
				if (graphIndices <= QAnalysisViewSettingsTransient.size())
				{
					// Step 1/3: Declarations
					final Prop<ColorCQSeriesBy> indexedColorBy =
							PathPropBuilder.editableFromRef(ColorCQSeriesBy.class, analysisRef)
							.via(QAnalysis.toViewSettingsTransient)
							.to(QAnalysisViewSettingsTransient.toColorBy(graphIndices));
					
					// Stored as indices into dyeList; MultiSelectionReferenceDefault below
					// resolves them against that list.
					final Prop<CSet<Integer>> indexedDyes =
							PathPropBuilder.editableSetFromRef(Integer.class, analysisRef)
							.via(QAnalysis.toViewSettingsTransient)
							.to(QAnalysisViewSettingsTransient.toDye(graphIndices));
					// With no dye chosen the graph has no curves and shows only its empty-data
					// card, which hides the dye chooser too: all analysed dyes are shown until
					// some are chosen.
					selectAllWhileEmpty(taskTarget, dyeList, indexedDyes);
					// Curve correction mode from the analysis settings, handed to the graph
					// builder.
					Prop<CurveCorrectionMode> curveList =
							PathPropBuilder.editableFromRef(CurveCorrectionMode.class, analysisRef)
							.via(QAnalysis.toQSettings())
							.to(QAnalysisSettings.toCurveCorrectionMode);
					// Whether early cycles are plotted; ADVANCED_SETTINGS edits the same
					// view-settings field.
					final Prop<Boolean> showEarlyCycles = PathPropBuilder
							.editableFromRef(Boolean.class, analysisRef)
							.via(QAnalysis.toViewSettings).to(QAnalysisViewSettings.toShowEarlyCycles);
					
					// Step 2/3: Create the amplification graph.
					final JComponent amplificationCurves = makeAmplificationGraph(
							wells.value(), selectedCalls, new MultiSelectionReferenceDefault<Dye>(
									dyeList, indexedDyes), callsBD, cqRange, side == 0 ? leftGraphView : rightGraphView, name,
									layout.value(),	numWells, runState, indexedColorBy, emptyDataMessage,
									taskTarget, curveList, showEarlyCycles);

					// Step 3/3: Add the component.
					cardList.add(new CardComponent(amplificationCurves, name));
					// The slot advances only after the graph is built, so the next graph of either
					// kind takes the following slot.
					graphIndices++;
				}
				else
					throw new IllegalArgumentException("There should be no more than " +
							QAnalysisViewSettingsTransient.size() + " graphs");
				break;
			}
			// Target combo in row 1 and the target settings pane across all three columns in row
			// 3; that third row grows to take the remaining height.
			case SETTINGS:
			{
				// Target selector above the target settings
				FormLayout scaleLayout = new FormLayout(
						Views.getViewSystem().getStandard3ColumnDefinition(),
						"pref, 3dlu, fill:10dlu:grow");
				DefaultFormBuilder scaleBuilder = new DefaultFormBuilder(
						scaleLayout);

				// adds the elements to the panel
				scaleBuilder
						.add(new JLabel(Messages.getString("QAnalysisViews.selected_target_label")),
								cc.xy(1, 1));
				// PARAMETER_GRAPH places this same combo component and settings pane; each
				// delegating constructor lists only one of those two kinds.
				scaleBuilder.add(tsettingsView.getComponent(), cc.xy(3, 1));
				// adds the settings pane
				scaleBuilder.add(scrollPane, cc.xyw(1, 3, 3));

				JPanel scaleSettingsPanel = scaleBuilder.getPanel();
				
				cardList.add(new CardComponent(scaleSettingsPanel, name));
				
				break;
			}
			// The parameter graph card uses a CardsView that switches between the parameter graph
			// and the target settings form according to runDbsParameterGraph.
			case PARAMETER_GRAPH:
			{
				// get the relevant truth value that will determine whether
				// to display the graph or the settings
				Prop<Boolean> runDbsParameterGraph;
				
				// Without an advanced source, the switch is fixed at false and the graph slot
				// stays an empty JPanel.
				if (dyeSettingsViewSourceAdvanced == null)
					runDbsParameterGraph = Props.create("shouldDisplayParameterGraph",
							false);
				else
					runDbsParameterGraph = Props.calculatedBoolean(
						"shouldDisplayParameterGraph", new Calculation<Boolean>()
						{
							// Recalculated whenever the settings map changes; the advanced source
							// decides from the whole map.
							@SuppressWarnings("unchecked")
							@Override
							public Set<? extends Changeable> getSources()
							{
								@SuppressWarnings("rawtypes")
								HashSet sources = new HashSet<Changeable>();
								sources.add(selectedMap);
								return sources;
							}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public Boolean calculate()
							{
								return dyeSettingsViewSourceAdvanced
										.shouldShowView(selectedMap);
							}
						});
				
				// Placeholder kept when no advanced source is given; no graph slot is used in that
				// case.
				JComponent parameterGraph = new JPanel();
				if (dyeSettingsViewSourceAdvanced != null)
				{
					// set appropriate index and increment it
					if (graphIndices <= QAnalysisViewSettingsTransient.size())
					{

						// Step 1/2: Declarations
						final Prop<ColorCQSeriesBy> indexedColorBy =
								PathPropBuilder.editableFromRef(ColorCQSeriesBy.class, analysisRef)
								.via(QAnalysis.toViewSettingsTransient)
								.to(QAnalysisViewSettingsTransient.toColorBy(graphIndices));
						
						// For parameter graphs the per-slot set holds indices into targetList, not
						// dyeList, through the toTarget accessor.
						final Prop<CSet<Integer>> indexedDyes =
							PathPropBuilder.editableSetFromRef(Integer.class, analysisRef)
							.via(QAnalysis.toViewSettingsTransient)
							.to(QAnalysisViewSettingsTransient.toTarget(graphIndices));
						// With no target chosen the graph and its threshold table stay empty: all
						// analysed targets are shown until some are chosen.
						selectAllWhileEmpty(taskTarget, targetList, indexedDyes);
						
						// Requested calling view mode for this slot; makeParameterGraph asks the
						// advanced source which mode is actually shown.
						final Prop<CallingViewMode> indexedViewMode =
								PathPropBuilder.editableFromRef(CallingViewMode.class, analysisRef)
								.via(QAnalysis.toViewSettingsTransient)
								.to(QAnalysisViewSettingsTransient.toCallingViewMode(graphIndices));
						
						// Step 2/2: Create the parameter graph.
						parameterGraph = makeParameterGraph(wells.value(), selectedCalls,
								new MultiSelectionReferenceDefault<PCRTarget>(targetList, indexedDyes),
								calls, callsByDye, cqRange, side == 0 ? leftGraphView : rightGraphView,
								name, layout.value(), numWells, runState, indexedColorBy, indexedViewMode, emptyDataMessage,
								taskTarget, selectedMap, dyeSettingsClass, dyeSettingsViewSourceAdvanced);

						// Advances only when a parameter graph was actually built.
						graphIndices++;
					}
					else
						throw new IllegalArgumentException("There should be no more than " +
								QAnalysisViewSettingsTransient.size() + " graphs");
				}
				
				// Same form as the SETTINGS panel, so this card can show the target settings when
				// the parameter graph is not shown.
				FormLayout scaleLayout = new FormLayout(
						Views.getViewSystem().getStandard3ColumnDefinition(),
						"pref, 3dlu, fill:10dlu:grow");
				DefaultFormBuilder scaleBuilder = new DefaultFormBuilder(
						scaleLayout);
				
				// adds the elements to the panel
				scaleBuilder
						.add(new JLabel(Messages.getString("QAnalysisViews.selected_target_label")),
								cc.xy(1, 1));
				scaleBuilder.add(tsettingsView.getComponent(), cc.xy(3, 1));
				// adds the settings pane
				scaleBuilder.add(scrollPane, cc.xyw(1, 3, 3));
				
				JPanel scaleSettingsPanel = scaleBuilder.getPanel();
				//Add the parameter graph and the dbs settings view into the cards
				CardsView parameterCards = new CardsView(runDbsParameterGraph,
						parameterGraph, scaleSettingsPanel);
				views.add(parameterCards);
				
				cardList.add(new CardComponent(parameterCards.getComponent(), name));
				break;
			}
			// The quantifier card puts a target combo on the shared selectedTargetRef above the
			// quantifier view of that target.
			case QUANTIFIERS:
			{
				// Dropdown with all targets
				ListComboView<PCRTarget> targetSelectionView = ListComboView
						.create(PCRTarget.class, targetList,
								selectedTargetRef);
				views.add(targetSelectionView);
				
				// The quantifier view shares the well selection and receives the layout and the
				// device well count.
				JView quantView = QuantifierViewFactory.makeView(
						selectedQuantifierRef, selectedCalls, layout.value(), numWells);
				views.add(quantView);
				
				// Put the quantifier view in a pane
				JPanel quantifierPanelToDisplay = new JPanel(new BorderLayout());
				// Added with no constraint to a BorderLayout panel, so the quantifier view goes in
				// the centre and fills the cell the form gives the panel.
				quantifierPanelToDisplay.add(quantView.getComponent());
				
				// Overall sequential layout panel
				FormLayout overallLayout = new FormLayout(Views.getViewSystem()
						.getStandard3ColumnDefinition(), "pref, 3dlu, fill:10dlu:grow");
				DefaultFormBuilder overallBuilder = new DefaultFormBuilder(
						overallLayout);
				
				// Switch-target selector
				overallBuilder.add(new JLabel(Messages.getString("QAnalysisViews.selected_target_label")),
						cc.xy(1, 1));
				overallBuilder.add(targetSelectionView.getComponent(), cc.xy(3, 1));
				
				// Quantifier view
				overallBuilder.add(quantifierPanelToDisplay, cc.xyw(1, 3, 3));
				
				JPanel quantifierPanel = overallBuilder.getPanel();
				
				cardList.add(new CardComponent(quantifierPanel, name));
				
				break;
			}
			// Advanced settings stacks the normalisation combo, the analysis-settings editor and
			// the showEarlyCycles check box in a scrollable form; the editor is hidden according
			// to adaptive support.
			case ADVANCED_SETTINGS:
			{
				// place normalization selector and settings editors in their own panel
				List<String> fields = new ArrayList<String>(); 
							
				// Adaptive deconvolution if enabled, and development fields in god mode
				if (PCR.settings().enableAdaptiveDeconvolution())
					fields.add("enableAdaptiveDeconvolution");
	
				// Extra analysis-settings fields for god mode, passed to BeanEditor by property
				// name.
				if (PCR.godModeEnabled())
				{
					fields.add("beta");
					fields.add("theta");
					fields.add("nSteps");
					fields.add("ignoreWavelengthsBelow");
					fields.add("initialStepSize");
				}
							
				// The editor shows only the listed fields; with neither flag set, the list is
				// empty.
				BeanEditor settingsView = BeanEditor.create(analysisSettingsRef,
					fields);
				views.add(settingsView);
				
				List<String> empty = new ArrayList<String>(); 
				// Add only the hide early cycle checkbox 
				empty.add("showEarlyCycles");
				
				// A second editor on the view settings bean, showing only showEarlyCycles.
				BeanEditor hideEarlyCycle = BeanEditor.create(viewSettingsRef, empty);
				views.add(hideEarlyCycle);
				
				// Shows or hides the analysis-settings editor according to dsAdaptiveSupport.
				HidingView advSettings = new HidingView(dsAdaptiveSupport, true,
						settingsView.getComponent());
				views.add(advSettings);
							
							
				// Separate path prop to the curve correction mode, bound to the combo below as its
				// selection.
				Prop<CurveCorrectionMode> curveList = PathPropBuilder
						.editableFromRef(CurveCorrectionMode.class, analysisRef)
						.via(QAnalysis.toQSettings()).to(
								QAnalysisSettings.toCurveCorrectionMode);
							
				// The options offered are FULL, BACKGROUND and NONE, plus LEGACY in god mode, and
				// the combo lists them in this order.
				List<CurveCorrectionMode> normalisationList = new ArrayList<CurveCorrectionMode>(); 
				normalisationList.add(CurveCorrectionMode.FULL);
				normalisationList.add(CurveCorrectionMode.BACKGROUND);
				normalisationList.add(CurveCorrectionMode.NONE);
				
				if (PCR.godModeEnabled())
					normalisationList.add(CurveCorrectionMode.LEGACY);
	 
				// The options are wrapped in a list prop because ListComboView takes its choices
				// as a prop.
				ListPropDefault<CurveCorrectionMode> normalisationListEditable = 
						ListPropDefault.create(CurveCorrectionMode.class, 
								"curveCorrectionModeList", new CListDefault<CurveCorrectionMode>
								(normalisationList));
							
				// normalization selector
				ListComboView<CurveCorrectionMode> curveListView =
						ListComboView.create(CurveCorrectionMode.class, 
								normalisationListEditable, curveList);
				views.add(curveListView);
				// The prototype text sets the combo's display size, independent of the current
				// choice.
				curveListView.getComponent().setPrototypeDisplayValue
					(Messages.getString("QAnalysisViews.background_selection_placeholder"));
							
				// Rows: the combo in row 1, the adaptive editor in row 3 and the early-cycles
				// editor in row 5, with 3dlu gaps.
				FormLayout advSettingsLayout = new FormLayout(
						Views.getViewSystem().getStandard3ColumnDefinition(),
						"pref, 3dlu, pref, 3dlu, pref");
				DefaultFormBuilder advSettingsBuilder = new DefaultFormBuilder(
						advSettingsLayout);
							
				advSettingsBuilder.add(new JLabel(Messages.getString("QAnalysisViews.normalization_label")),
							cc.xy(1, 1));
				advSettingsBuilder.add(curveListView.getComponent(),
							cc.xy(3, 1));
							
				advSettingsBuilder.add(advSettings.getComponent(),
							cc.xyw(1, 3, 3));
				advSettingsBuilder.add(hideEarlyCycle.getComponent(),
							cc.xyw(1, 5, 3));
								
				// Advanced settings may need a scroll bar
				JScrollPane advPane = new JScrollPane(advSettingsBuilder
						.getPanel(), JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
						JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
				advPane.setBorder(null);
							
				cardList.add(new CardComponent(advPane, name));
				break;
			}
			// Kinds with no case here add no card, though they still count towards panelToCount.
			default:
				break;
		}
	}
		}
		
		// Create the cards
		final CardsBuilderComponent leftSide = CardsBuilder.build(leftCards, null, null, 0);
		final CardsBuilderComponent rightSide = CardsBuilder.build(rightCards, null, null, 0);
		
		// Joins the left and right stacks and the bottom card stack into one split pane; whether
		// splitting is enabled comes from PCR.
		final JSplitPane splitPanes = ViewUtils.make3Panes(leftSide, rightSide, cardsComponent,
				PCR.splitPanesEnabled(), 0.5d, 0.4d);
		
		// Relative quantification view
		JView relQ = QResultsViewFactory.makeView(analysisRef);
		// The relative quantification view is built and registered even when its tab is not shown.
		views.add(relQ);
		JComponent relQPanel = relQ.getComponent();
		
		// With relative quantification on, the split pane and the relative view become two tabs
		// under a stages title; otherwise the split pane itself is the main component.
		if (PCR.settings().showRelativeQuantification())
		{
			// Overall sequential layout panel
			List<CardComponent> overallQCards = new ArrayList<CardComponent>(); 
			overallQCards.add(new CardComponent(splitPanes, Messages.getString("QAnalysisViews.absolute_quantification_tab")));
			overallQCards.add(new CardComponent(relQPanel, Messages.getString("QAnalysisViews.relative_quantification_tab")));
			
			mainComponent = CardsBuilder.buildWithoutPane(new JLabel(Messages.getString("QAnalysisViews.analysis_stages_title")), overallQCards);
		}
		else
		{
			mainComponent = splitPanes;
		}
		
	}

	/**
	 * Builds a plate of Cq calls for one chosen dye, coloured on a Cq scale that is either the
	 * analysis range or a manual min and max. As a side effect, it replaces the cqRange field with
	 * that calculated range.
	 */
	private JPanel makePlateCQPanel(Reference<? extends A> analysisRef,
			Prop<CList<Dye>> dyeList, Reference<Layout> layout,
			Prop<? extends CCollection<Integer>> numWells,
			Prop<? extends CMap<? super Dye, ? extends CQCallList>> calls)
	{
		// Automatic range, read straight from the analysis.
		final Prop<Vec> cqAutoRange = PathPropBuilder.fromRef(Vec.class, analysisRef)
				.to(QAnalysis.toCQRange);
		// Manual range bean in the view settings; the editor below edits its min, max and auto
		// fields.
		Reference<ManualRange> scaleSettings = PathPropBuilder.fromRef(ManualRange.class, analysisRef)
				.via(QAnalysis.toViewSettings)
				.toRef(QAnalysisViewSettings.toManualCQRange);
		// The double cast turns the bean reference's value into a ManualRange prop, used as a
		// source of the range calculation.
		final Prop<ManualRange> scaleProp = (Prop<ManualRange>) (Prop<?>) scaleSettings.value();
		BeanEditor scaleEditor = BeanEditor.create(scaleSettings,
				Arrays.asList("min", "max", "auto"));
		views.add(scaleEditor);
		
		//dye select view
		ListComboView<Dye> rawDyeSelectView = ListComboView.create(
				dyeList, Dye.class, true, true);
		// Dye chosen in the combo; the plate shows that dye's call list.
		final Prop<Dye> dyeSelection = rawDyeSelectView.getReference()
				.selection();
		
		views.add(rawDyeSelectView);
		
		// Rebuilt when the automatic range or the manual settings change. Example: with auto off,
		// min 10 and max 35 give the vector (10, 35); with auto on, the analysis range is returned
		// unchanged.
		Calculation<Vec> rangeCalc = BuildCalculation.on(cqAutoRange, scaleProp).returning(new Source<Vec>()
		{
			@Override
			public Vec get() throws NoInstanceAvailableException
			{
				ManualRange range = scaleProp.get();
				if (range.auto().get())
					return cqAutoRange.get();
				else
					return Vecs.xy((double)range.min().get(), (double)range.max().get());
			}
		});
		
		//The CQ range for the plate panel, either automatic or manual
		cqRange = new CalculatedProp<Vec>(PropName.create(Vec.class, "finalScale"),
				rangeCalc);
		
		// Calls of the selected dye, looked up in the by-dye map.
		Reference<CQCallList> dyeCalls = MapLookupCalculation.
				createRef(CQCallList.class, calls, dyeSelection);
		// plate of calls for the selected dye
		Pattern<CQCall> plateView = new Pattern<CQCall>(layout,
				new CQCallStamp(cqRange), dyeCalls, numWells);
		views.add(plateView);
		plateView.enableTooltips();
		
		// Colour key for the Cq stamp.
		JPanel key = CQCallStamp.makeKey();
		//position layout constants
		final int keyWidth = 7;
		// The plate fills the growing first column across all eight rows. The controls sit in
		// columns 3 to 5 of the odd rows: separator, dye combo, scale editor and key.
		FormLayout plateLayout = new FormLayout(
				"fill:10dlu:grow, " + keyWidth + "dlu, right:pref, $lcgap, 240px",
				"pref, 3dlu, pref, " +
				"5dlu, pref, " +
				"5dlu, pref, fill:10dlu:grow");
		DefaultFormBuilder plateBuilder = new DefaultFormBuilder(plateLayout);
		CellConstraints cc = new CellConstraints();
		
		// First control column.
		final int x = 3;
		plateBuilder.add(plateView.getComponent(), cc.xywh(1, 1, 1, 8));
		plateBuilder.addSeparator(Messages.getString("QAnalysisViews.display_settings_label"), cc.xyw(x, 1, 3));
		plateBuilder.add(new JLabel(Messages.getString("QAnalysisViews.selected_dye_label")),
				cc.xy(x, 3));
		plateBuilder.add(rawDyeSelectView.getComponent(), cc.xy(5, 3));
		plateBuilder.add(scaleEditor.getComponent(), cc.xyw(x, 5, 3));
		plateBuilder.add(key, cc.xyw(x, 7, 3));
		JPanel qPlate = plateBuilder.getPanel();
		return qPlate;
	}
	
	/**
	 * Draws a plate where each well shows its sample colour in the centre and one sector per
	 * analysed dye. Each sector is sized by that dye's Cq and coloured by the target mapped to the
	 * dye. The parameter named numWells receives the constructor's shared selection and is read as
	 * selected well indices for the key. Sectors and tooltips find a well's index by its position
	 * in wellsList and read the same index in each dye's call list.
	 */
	private JPanel makePlateSamplePanel(Reference<Layout> layout,
			final Prop<? extends CSet<Integer>> numWells,
			final Reference<CList<Well>> wellsList,
			final Prop<CList<Dye>> dyeList,
			final Prop<CMap<Dye, CQCallList>> calls)
	{
		// The stamp takes, in order: the centre colour, a flag transformer, sectors, tooltip
		// values, the props whose changes redraw it, and two drawing settings.
		SectorStamp<Well> stamp = new SectorStamp<Well>(
				new Transformer<Well, Color>()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public Color transform(Well well) {
						// A null well stands for an empty plate position; both it and a well
						// without a sample get the blank colour.
						if (well != null) {
							Sample s = well.sample().get();
							if (s != null) {
								return s.color().get();
							} else {
								return PCRViewUtils.blankWellColor();
							}
						} else {
							// For well renderers, the well is null if there is
							// no well at that position
							return PCRViewUtils.blankWellColor();
						}
					}
				}, new Transformer<Well, Boolean>() {
			/**
			 * White wells never used
			 */
			@Override
			public Boolean transform(Well v) {
				// The flag is false for every well.
				return false;
			}
		}, new Transformer<Well, List<SectorStamp.Sector>>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public List<SectorStamp.Sector> transform(final Well well) {
				try {
					// One entry per dye in dyeList order, null for a dye with no call in this
					// well, so each dye keeps its place in the list.
					final List<SectorStamp.Sector> sectors = new LinkedList<SectorStamp.Sector>();
					// if there are no wells, return early
					if (wellsList == null || wellsList.value() == null
							|| wellsList.value().get() == null
							|| wellsList.value().get().isEmpty()) {
						// With no wells there are no sectors.
						return sectors;
					}
					// find the index of this well in the wells list
					int index = wellsList.value().get().indexOf(well);
					// A well not found in the list gets no sectors.
					if (index < 0) {
						return sectors;
					}
					// compute minimum and maximum, using any positive
					// cq in any well on this plate
					double min = Double.POSITIVE_INFINITY;
					// First pass: plate-wide extremes over the positive Cq values of every dye and
					// well. Example: positive Cqs of 15, 20 and 30 give min 15 and max 30.
					double max = Double.NEGATIVE_INFINITY;
	
					for (Dye dye : dyeList.get()) {
						int counter = 0;
						
						while (counter < wellsList.value().get().size()) {
							// Each dye's call list is indexed by well position, so it needs an
							// entry for every well index; null calls are skipped.
							CQCall call = calls.get().get(dye).get(counter);
							if (call != null && call.cq().get() != null
									&& (call.cq().get() > 0)) {
								min = Math.min(min, call.cq().get());
								max = Math.max(max, call.cq().get());
							}
							counter++;
						}
					}
					// Fixed copies of the first-pass extremes; the sector sizes below use only
					// these.
					final double minCQ = min;
					final double maxCQ = max;
					for (final Dye dye : dyeList.get()) {
						// Call for this well and dye; a null call adds a null sector, which keeps
						// the dye's place.
						final CQCall call = calls.get().get(dye).get(index);
						if (call == null) {
							sectors.add(null);
						} else {
							int counter = 0;
							
							// Second pass over this dye's calls, updating the local min and max
							// with any non-null Cq; it runs after minCQ and maxCQ were copied.
							while (counter < wellsList.value().get().size()) {
								CQCall returnedCall = calls.get().get(dye).get(counter);
								if (returnedCall != null
										&& returnedCall.cq() != null
										&& returnedCall.cq().get() != null)
								{
									min = Math.min(min, returnedCall.cq().get());
									max = Math.max(max, returnedCall.cq().get());
								}
								counter++;
							}
							// size() reads the call's Cq each time it is asked, so the sector
							// follows later changes to the call.
							sectors.add(new SectorStamp.Sector() {
								
								@Override
								public Double size() {
									// A call without a Cq has no size.
									if (call.cq().get() == null)
									{
										return null;
									}
									
									// Worked example with minCQ 15 and maxCQ 30: cq 20 gives (0.05
									// − 0.0333) / (0.0667 − 0.0333) = 0.5, then (0.5 + 1) / 2 =
									// 0.75. cq 15 gives 1 and cq 30 gives 0.5, so an earlier Cq
									// gives a larger size value.
									double cq = call.cq().get();
									// A negative Cq yields a null size.
									if (cq < 0)
									{
										return null;
									}
									
									// Inverse cq scaled between the plate's extremes, mapped to [0.5, 1]
									return ((1.0 / cq - 1.0 / maxCQ) / (1.0 / minCQ - 1.0 / maxCQ) + 1.0) / 2.0;
								}
								
								@Override
								public Color color() {
									// The sector takes the colour of the target that the well
									// assigns to this dye, or the blank colour when the well maps
									// no target to it.
									PCRTarget target = well.dyeToTargets().get().get(dye);
									return target != null ? target.color().get() : PCRViewUtils.blankWellColor();
								}
								
								@Override
								public Icon icon() {
									// No icon is drawn on sectors.
									return null;
								}
							});
						}
					}
					return sectors;
					} catch (NullPointerException e) {
						// catch tooltip being called before reference set
						System.out.println("NPE in QAnalysisViews SectorStamp, sectors.");
	
						// The well is then drawn with no sectors.
						return new LinkedList<SectorStamp.Sector>();
					}
			}
		}, new Transformer<Well, List<Value>>() {
			@SuppressWarnings("synthetic-access")
			@Override
			public List<Value> transform(Well v) {
				try {
					// Rows in order: the sample name, then one row per dye with its Cq or the
					// unamplified text.
					List<Value> tooltips = new ArrayList<Value>();
					// if there are no wells, return early
					if (wellsList == null || wellsList.value() == null
							|| wellsList.value().get() == null
							|| wellsList.value().get().isEmpty()) {
						return tooltips;
					}
					String sampleName;
							// find the index of this well in the wells list
							int index = wellsList.value().get().indexOf(v);
							// A null well, or one without a sample, is labelled with the
							// blank-sample text.
							if (v != null && v.sample().get() != null) {
								sampleName = v.sample().get().name().get();
							} else {
								sampleName = Messages.getString("QAnalysisViews.sample_blank");
							}
							tooltips.add(Value.of(Messages.getString("QAnalysisViews.sample"), sampleName, String.class));
							// The Cq number format comes from the message bundle, so the digits
							// shown are set there.
							DecimalFormat format = new DecimalFormat(Messages.getString("QAnalysisViews.cq_decimal_format"));
							// The sample row is added before this check, so a well not found in
							// the list still shows its sample name.
							if (index < 0) {
								return tooltips;
							}
								
							for (final Dye dye : dyeList.get()) {
								final CQCall call = calls.get().get(dye).get(index);
								// A missing call or one with no Cq reads as unamplified; any other
								// Cq, including zero or a negative value, is printed as a number.
								if (call == null || call.cq().get() == null) {
									tooltips.add(Value.of(dye.name().get(), Messages.getString("QAnalysisViews.unamplified"),
										String.class));
								} else {
									tooltips.add(Value.of(dye.name().get(), Messages.getString("QAnalysisViews.cq_prefix") + format.format(call.cq()
											.get()), String.class));
								}
							}
							return tooltips;
					} catch (NullPointerException e) {
						// catch tooltip being called before reference set
	
					System.out.println("NPE in QAnalysisViews SectorStamp, tooltips.");
					return new ArrayList<Value>();
				}
			}
		}, Arrays.<Changeable>asList(calls), 0.3, SectorStamp.Scale.MULTIPLY);

		// The fourth argument is the prop this method received as numWells.
		Pattern<Well> plateView = new Pattern<Well>(
				layout, stamp, wellsList, numWells);
		views.add(plateView);
		plateView.enableTooltips();
		// Plate in the centre, key on the east side.
		JPanel result = new JPanel(new BorderLayout());
		result.add(plateView.getComponent(), BorderLayout.CENTER);
		
		// The key follows one well, chosen below from the selection and the wells list.
		JView keyView = stamp.makeTargetKey(
				Props.calculated(Well.class, "selected well", new Calculation<Well>()
						{
							@SuppressWarnings("synthetic-access")
							@Override
							public Set<? extends Changeable> getSources()
							{
								// Recalculated when the wells list or the selection changes.
								HashSet<Changeable> sources = new HashSet<Changeable>();
								//sources are the wells and the selected well indices
								sources.add(wellsList);
								sources.add(numWells);
								return sources;
							}

							@SuppressWarnings("synthetic-access")
							@Override
							public Well calculate()
							{
								// With a selection, the key shows the well at the first index that
								// the selection's iterator yields, provided it lies inside the
								// wells list; otherwise it shows a new empty Well.
								if (numWells != null && numWells.get() != null && !numWells.get().isEmpty()) {
									if (wellsList != null && wellsList.value() != null
											&& wellsList.value().get() != null && !wellsList.value().get().isEmpty()) {
										// Example: with ten wells, selection {3} gives the well at
										// index 3, while selection {12} gives an empty Well.
										int index = numWells.get().iterator().next();
										if (index >= 0 && index < wellsList.value().get().size()) {
											return wellsList.value().get().get(index);
										}
										else {
											// return empty well if there is no well at the selected index
											return new Well();
										}
									}
									else {
										// return empty well if there is no well list
										return new Well();
									}
								}
								else {
									// if there are no selected wells, return the first well if there is one, otherwise 
									// return empty well
									if (wellsList != null && wellsList.value() != null
											&& wellsList.value().get() != null && !wellsList.value().get().isEmpty()) {
										// With nothing selected, the first well of the list is
										// used, or an empty Well when there are none.
										return wellsList.value().get().iterator().next();
									}
									else {
										// return empty well if there is no well list
										return new Well();
									}
								}
							}
	}),
				Messages.getString("QAnalysisViews.plate_display_explanation"), 
				Messages.getString("QAnalysisViews.radius_indicates_concentration"),
				Messages.getString("QAnalysisViews.center_indicates_sample"), null);
		views.add(keyView);

		result.add(keyView.getComponent(), BorderLayout.EAST);
		return result;
	}
	
	
	/**
	 * Creates a view of the quantifier for a target.
	 * 
	 * @param selectedTargetsProp
	 *            The selected well indices, or null to use an unshared selection
	 * @param analysisRef
	 *            The analysis that provides the quantifiers, layout and wells
	 * @param targetProp
	 *            The target whose quantifier is shown
	 * @return View for the quantifier
	 */
	public static <S extends QAnalysisSettings<DS>, DS extends CQDyeSettings<R>, R extends CQDyeResult, A extends QAnalysis<S, DS, R>>
			QuantGraphView makeQuantifiersGraph(SetProp<Integer> selectedTargetsProp, Reference<? extends A> analysisRef,
					Prop<PCRTarget> targetProp)
	{
		// All paths are built fresh from the analysis reference, so the view needs no instance of
		// this class.
		Prop<CMap<PCRTarget, Quantifier>> quantifiersProp = (Prop<CMap<PCRTarget, Quantifier>>) PathPropBuilder
				.mapFromRef(PCRTarget.class, Quantifier.class, analysisRef).to(QAnalysis.toQuantifiers);
		// Quantifier of the given target, looked up again when the target or the quantifiers map
		// changes.
		Reference<Quantifier> quantifierRefIgnore = MapLookupCalculation.createRef(Quantifier.class, quantifiersProp, targetProp);
		// Layout is taken through the reference's current value.
		Prop<Layout> layoutPropIgnore = PathPropBuilder.fromRef(Layout.class, analysisRef)
				.via(QAnalysis.toExperiment).via(Experiment.toRun).toRef(Run.toLayout).value();
		// Here the well count is the size of the wells list, whereas the constructor reads it from
		// the device summary.
		Prop<Integer> numWellsIgnore = CollectionSizeCalculation.prop("wellCount",
				PathPropBuilder.listFromRef(Well.class, analysisRef).via(QAnalysis.toExperiment)
						.via(Experiment.toSampleData).toRef(SampleData.toWells).value());
		// A null selection is replaced by a fresh set prop holding null, so this view's selection
		// is shared with no other view.
		return QuantifierViewFactory.makeView(quantifierRefIgnore,
				selectedTargetsProp == null ? SetPropDefault.create(Integer.class, "null selector", null)
						: selectedTargetsProp,
				layoutPropIgnore, numWellsIgnore);
	}
	
	/**
	 * Selects every index of a list whenever the selection is empty
	 * 
	 * @param taskTarget
	 *            The target for the task that keeps the selection
	 * @param list
	 *            The list offered
	 * @param selection
	 *            The indices selected in the list
	 */
	private static void selectAllWhileEmpty(Target<Task> taskTarget, final Prop<? extends List<?>> list,
			final Prop<CSet<Integer>> selection)
	{
		// The task is built on both props and handed to taskTarget; in this class that target
		// wraps it in a SynchronousTaskExecutor.
		taskTarget.put(BuildTask.on(list, selection).withResponse(new CancellableResponse() {
			@Override
			public void respond(AtomicBoolean doCancel) {
				// Adds every index only when the selection is empty and leaves a non-empty
				// selection alone; a null list or selection does nothing. Example: three listed
				// items and an empty set give {0, 1, 2}, while a set of {1} stays {1}.
				if (list.get() != null && selection.get() != null && selection.get().isEmpty())
					for (int i = 0; i < list.get().size(); i++)
						selection.get().add(i);
			}
		}));
	}
	
	/**
	 * Creates a {@link JView} for a graph of CQ data for a dye.
	 * 
	 * @param selectedProp
	 *            Property for the selected data points. Set to null to use an unshared selection
	 * @param analysisRef
	 *            The analysis that will provide the data
	 * @param rangeProp
	 *            Provides the range to display (set to null to get it from the analysis)
	 * @param colorByProp
	 * 			  Property containing what the series should be colored by (if null, color by sample)
	 * @param targetDyeProp
	 * 			  The dye of interest
	 * @return Graph as a {@link JView}
	 */
	public static <S extends QAnalysisSettings<DS>, DS extends CQDyeSettings<R>, R extends CQDyeResult, A extends QAnalysis<S, DS, R>>
			JView makeAmplificationGraph(Prop<HierarchySelectionSet<Dye>> selectedProp,
					Reference<? extends A> analysisRef, Prop<Vec> rangeProp, Prop<ColorCQSeriesBy> colorByProp,
					Prop<Dye> targetDyeProp)
	{
		// A null range falls back to the analysis Cq range.
		Prop<Vec> rangePropFinalIgnore = rangeProp == null ? PathPropBuilder.fromRef(
				Vec.class, analysisRef).to(QAnalysis.toCQRange) : rangeProp;
		// A null colour-by falls back to colouring by sample.
		Prop<ColorCQSeriesBy> colorBy = colorByProp == null ? Props.create(ColorCQSeriesBy.class, "colorBy", ColorCQSeriesBy.SAMPLE) : colorByProp;
		final Prop<CMap<Dye, CQCallList>> callsBDIgnore = (Prop<CMap<Dye, CQCallList>>) PathPropBuilder
				.mapFromRef(Dye.class, CQCallList.class, analysisRef).to(QAnalysis.toCallsByDye);
		// Wells and layout are taken through the reference's current value.
		final Prop<CList<Well>> wellsIgnore = PathPropBuilder.listFromRef(Well.class, analysisRef).via(QAnalysis.toExperiment)
				.via(Experiment.toSampleData).toRef(SampleData.toWells).value();
		final Prop<Layout> layout = PathPropBuilder.fromRef(Layout.class, analysisRef).via(QAnalysis.toExperiment).via(Experiment.toRun)
				.toRef(Run.toLayout).value();
		Prop<Boolean> showEarlyCycles = PathPropBuilder.fromRef(Boolean.class, analysisRef)
				.via(QAnalysis.toViewSettings).to(QAnalysisViewSettings.toShowEarlyCycles);
		// Well count is the list size, used with the layout to name positions in tooltips.
		final Prop<Integer> numWellsIgnore = CollectionSizeCalculation.prop("wellCount", wellsIgnore);
		// Without a shared selection, the graph gets its own selection prop holding null.
		GraphSettings<HierarchyID<Dye>> settings = selectedProp == null ? new GraphSettings<HierarchyID<Dye>>(Props.create(HierarchySelectionSet.class, "indicesProp", (Changeable)null)) : new GraphSettings<HierarchyID<Dye>>(selectedProp);
		settings.quality().set(true);
		// Fixed standard empty-data text; unlike the instance builder, no task updates it.
		settings.nullData().set(PCR.standardAnalysisEmptyDataMessage());
		
		settings.xAxis().get().setRequiredLimits(1, 1);
		settings.xAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
		
		// Starts false, so tooltips show each call's Cq rather than the all-dyes notice.
		final PropImmutable<Boolean> allDyes = PropImmutable.editable("allDyes", false);
		
		// Outlier filtering is off.
		Prop<Boolean> filterOutliersProp = Props.create("performFilter", false);
		
		// The dye comes from the single targetDyeProp, not from a multi-selection.
		CQCallSeriesCalculation calculation = new CQCallSeriesCalculation(
				colorBy, callsBDIgnore,	wellsIgnore, targetDyeProp, allDyes, rangePropFinalIgnore, filterOutliersProp, showEarlyCycles);
		
		settings.xStyle().get().axisTitle().set(Messages.getString("QAnalysisViews.axis_title_cycle"));
		settings.yStyle().get().axisTitle().set(Messages.getString("QAnalysisViews.axis_title_intensity_in_rfu"));
		
		ScatterGraphDataSourceDefault<HierarchyID<Dye>> data =
			new ScatterGraphDataSourceDefault<HierarchyID<Dye>>(HierarchyID.class, settings, calculation);
		
		final ScatterGraphView<HierarchyID<Dye>> qView =
			new ScatterGraphView<HierarchyID<Dye>>(data, true);

		// Zoom and selection actions, tooltips and saving are attached after the view exists, each
		// with the same data source.
		ScatterGraphActions.enableZoomSelect(data, qView);
		TextRenderer<ScatterData<HierarchyID<Dye>>> tooltipText =
			TooltipHelp.<ScatterData<HierarchyID<Dye>>, Pair<HierarchyID<Dye>, CQCall>>
				transformRenderer(
				new Transformer<ScatterData<HierarchyID<Dye>>,
					Pair<HierarchyID<Dye>, CQCall>>()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public Pair<HierarchyID<Dye>, CQCall> transform(
							ScatterData<HierarchyID<Dye>> v)
					{
						// Finds the call behind a point: the dye used for the lookup is the id's
						// additional identifier at index 1, and the well is its integer id. The
						// result is null when the map or the list is missing.
						CQCall call = null;
						CMap<Dye, CQCallList> callsBD = callsBDIgnore.get();
						if (callsBD != null)
						{
							CQCallList list = callsBD.get(v.id().getAdditionalIdentifier(1));
							if (list != null)
							{
								call = list.get(v.id().getIntegerID());
							}
						}
						return new Pair<HierarchyID<Dye>, CQCall>(v.id(), call);
					}
				}, Arrays.asList(Messages.getString("QAnalysisViews.position"), Messages.getString("QAnalysisViews.sample"),
						QAnalysis.CQ_NAME, Messages.getString("QAnalysisViews.dye"), Messages.getString("QAnalysisViews.target")), new Transformer<Pair<HierarchyID<Dye>, CQCall>,
						Iterable<Object>>()
					{
						@SuppressWarnings("synthetic-access")
						@Override
						public Iterable<Object> transform(
								Pair<HierarchyID<Dye>, CQCall> v)
								{
							// Five values, in the order of the five headings: position, sample,
							// Cq, dye and target.
							List<Object> tooltip = new ArrayList<Object>();
							tooltip.add(PCR.positionName(v.a().getIntegerID(), layout, numWellsIgnore));
							tooltip.add(PCR.sampleName(v.a().getIntegerID(), wellsIgnore));
							if (allDyes.get().booleanValue()) {
								tooltip.add(Messages.getString("QAnalysisViews.not_displayed_when_showing_all_dyes"));
							} else {
								CQCall call = v.b();
								if (call == null) {
									tooltip.add("");
								} else {
									// Positive calls show the Cq value and non-positive calls show
									// the negative label; a missing call gives an empty cell.
									if (call.positive().get().booleanValue()) {
										tooltip.add(call.cq().get());
									} else {
										tooltip.add(Messages.getString("QAnalysisViews.negative"));
									}
								}
							}
							
							int wellIndex = v.a().getIntegerID();
							// The dye column reads identifier 0, while the call lookup above used
							// identifier 1.
							Dye dyeID = v.a().getAdditionalIdentifier(0);
							tooltip.add(dyeID == null ? "" : dyeID.name().get());
							
							//targetID
							if (wellsIgnore != null && wellsIgnore.get() != null &&
									wellsIgnore.get().size() > wellIndex) {
								// The target column shows the well's dye-to-target mapping for
								// this dye. It is empty when the index is past the list, the well
								// maps no such dye, or the target has no name.
								Well well = wellsIgnore.get().get(wellIndex);
								if (well != null && well.dyeToTargets() != null && well.dyeToTargets().get() != null && well.dyeToTargets().get().containsKey(dyeID)) {
									PCRTarget target = well.dyeToTargets().get().get(dyeID);
									if (target != null && target.name() != null && target.name().get() != null) {
										tooltip.add(target.name().get());
									}
									else {
										tooltip.add("");
									}
								}
								else {
									tooltip.add("");
								}
							}
							else {
								tooltip.add("");
							}

							return tooltip;
								}
					});
		ScatterGraphActions.enableTooltips(qView, data, new ScatterGraphTooltipRenderer(tooltipText, settings));
		PCR.enableSave(data, qView);

		return qView;
	}
	

	/**
	 * Makes the graph of amplification curves
	 * 
	 * @param wellsProp
	 *            The wells
	 * @param selectedProp
	 *            Property which is filled with the indices of selected data points
	 * @param readonlyDyesIgnore
	 *            The selected dyes to show in the graph
	 * @param callsBDIgnore
	 *            Property filled with calls of dyes in the wells
	 * @param rangePropFinalIgnore
	 *            The cq range of the device/run/well
	 * @param map
	 *            Map to add the graph to
	 * @param graphKey
	 *            Key for adding to map
	 * @param layoutDirect
	 * 			  The layout of the run
	 * @param numWells
	 *            The number of wells that the contents of wells prop is
	 *            actually representing
	 * @param runState
	 *            State of the run
	 * @param colorByProp
	 * 			  The property containing what the series should be coloured by
	 * @param desiredEmptyDataMessage
	 * 			  The message that will be displayed if there is no data to show in the graph
	 * @param taskTarget
	 * 			  The target for the task that keeps the empty data message up to date
	 * @param curveCorrectionProp
	 * 			  The curve correction mode
	 * @param showEarlyCycles
	 * 			  True if early cycles should  be shown as well as the main results
	 * @return The view for the amplification curves as a {@link JComponent}
	 */
	private JComponent makeAmplificationGraph(
			final Prop<CList<Well>> wellsProp,
			Prop<HierarchySelectionSet<Dye>> selectedProp,
			final MultiSelectionReference<Dye> readonlyDyesIgnore,
			final Prop<? extends CMap<Dye, CQCallList>> callsBDIgnore,
			Prop<Vec> rangePropFinalIgnore,
			Map<String, ScatterGraphView<HierarchyID<Dye>>> map, String graphKey,
			final Prop<Layout> layoutDirect,
			final Prop<Integer> numWells,
			final Prop<RunState> runState,
			final Prop<ColorCQSeriesBy> colorByProp,
			final Prop<String> desiredEmptyDataMessage,
			final Target<Task> taskTarget,
			final Prop<CurveCorrectionMode> curveCorrectionProp,
			final Prop<Boolean> showEarlyCycles)
	{
		// The graph settings
		final GraphSettings<HierarchyID<Dye>> settingsFinal =
				new GraphSettings<HierarchyID<Dye>>(selectedProp);
		// The quality flag is set before any data arrive. The empty-data text starts as the
		// standard message and is replaced by the task below.
		settingsFinal.quality().set(true);
		settingsFinal.nullData().set(PCR.standardAnalysisEmptyDataMessage());
		
		// Copies the calculated message into the graph's empty-data text each time the task
		// responds; it is registered through taskTarget like the other tasks.
		taskTarget.put(BuildTask.on(desiredEmptyDataMessage).withResponse(
				new CancellableResponse() {
					@Override
					public void respond(AtomicBoolean doCancel) {
						settingsFinal.nullData().set(desiredEmptyDataMessage.get());
					}
				}));
		
		// Label for the dye drop-down, recalculated when the dye multi-selection changes.
		Prop<String> displayedDyes = Props.calculated(String.class, "label",
				new Calculation<String>() {
					@SuppressWarnings("synthetic-access")
					@Override
					public Set<? extends Changeable> getSources() {
						Set<Changeable> sources = new HashSet<Changeable>();
						sources.add(readonlyDyesIgnore);
						return sources;
					}
					
					@SuppressWarnings("synthetic-access")
					@Override
					public String calculate() {
						if (readonlyDyesIgnore == null) {
							return "";
						} else {
							if (readonlyDyesIgnore.selection() == null) {
								return "";
							} else {
								if (readonlyDyesIgnore.selection().get() == null) {
									return "";
								} else {
									// Worked cases over dyes D0, D1 and D2: an empty selection
									// gives an empty label, {2} gives the name of D2, and {0, 2}
									// gives 2 followed by the number-of-dyes text.
									if (readonlyDyesIgnore.selection().get()
											.isEmpty()) {
										return "";
									} else if (readonlyDyesIgnore.selection().get()
											.size() == 1) {
										return readonlyDyesIgnore.value()
												.get()
												.get(readonlyDyesIgnore
														.selection().get()
														.iterator().next()).name()
												.get();
									} else {
										return readonlyDyesIgnore.selection()
												.get().size() + Messages.getString("QAnalysisViews.number_of_dyes");
									}
								}
							}
						}
					}
				});
		
		// Drop-down listing dye names in one column, bound to the per-slot dye multi-selection and
		// labelled by displayedDyes.
		MultiSelectionDropDownListView<Dye> dyeSelectionIgnore =
				new MultiSelectionDropDownListView<Dye>(Dye.class, readonlyDyesIgnore,
						new TableRowView<Dye>() {
							@SuppressWarnings("synthetic-access")
							@Override
							public int getColumnCount() {
								return 1;
							}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public boolean isEditable(Dye row, int col) {
								return false;
							}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public Class<?> getColumnClass(int col) {
								return String.class;
							}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public String getColumnName(int col) {
								return Messages.getString("QAnalysisViews.dye");
							}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public Object getColumn(Dye row, int col) {
								return row.name().get();
							}
							
							// The row view is read-only: edits and listeners are ignored and there
							// is nothing to dispose.
							@SuppressWarnings("synthetic-access")
							@Override
							public void setColumn(Dye row, int col, Object value)
							{}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public void addListener(TableRowViewListener listener)
							{}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public void removeListener(
									TableRowViewListener listener)
							{}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public void dispose()
							{}
						},
						50,
						200,
						false,
						displayedDyes,
						Messages.getString("QAnalysisViews.multiple_selection_of_dyes_explanation"));
		views.add(dyeSelectionIgnore);
		
		// Starts false; it is passed to the series calculation and checked by the tooltip for the
		// all-dyes notice.
		final PropImmutable<Boolean> allDyes = PropImmutable.editable(
				"allDyes", false);
		
		//The combo box for the user to select what to colour the objects by
		List<ColorCQSeriesBy> colorByList = new ArrayList<ColorCQSeriesBy>();
		// Colour-by choices for amplification graphs are sample, Cq, target and positive/negative;
		// the parameter graph adds assignment.
		colorByList.add(ColorCQSeriesBy.SAMPLE);
		colorByList.add(ColorCQSeriesBy.CQ);
		colorByList.add(ColorCQSeriesBy.TARGET);
		colorByList.add(ColorCQSeriesBy.POSNEG);

		final ListPropDefault<ColorCQSeriesBy> colorByListProp = 
				ListPropDefault.create(ColorCQSeriesBy.class, 
						"colorList", new CListDefault<ColorCQSeriesBy>(colorByList));
		
		// The combo is bound to the slot's colour-by prop, so the choice is kept per graph slot.
		final ListComboView<ColorCQSeriesBy> colorByListView =
				ListComboView.create(ColorCQSeriesBy.class, colorByListProp, colorByProp);
		
		views.add(colorByListView);
		
		Prop<Boolean> filterOutliersProp = Props.create("performFilter", false);
		
		// Series come from the calls by dye, the wells and the selected dyes, together with the
		// range prop and the early-cycles flag. The extra true argument is the one difference from
		// the static builder's call.
		CQCallSeriesCalculation calculation = new CQCallSeriesCalculation(
				colorByProp, callsBDIgnore,	wellsProp, readonlyDyesIgnore, allDyes, rangePropFinalIgnore, filterOutliersProp, true, showEarlyCycles);
		
		// Time-based analyses label the x axis with the time unit; otherwise the axis is labelled
		// with cycles.
		if(QAnalysis.analyseByTime())
		{
			settingsFinal.xStyle().get().axisTitle().set(Messages.getString("QAnalysisViews.time_label_message1") + QAnalysis.TIME_UNIT_NAME + Messages.getString("QAnalysisViews.time_label_message2"));
		}
		else
		{
			settingsFinal.xStyle().get().axisTitle().set(Messages.getString("QAnalysisViews.axis_title_cycle"));
		}
		settingsFinal.yStyle().get().axisTitle().set(Messages.getString("QAnalysisViews.axis_title_intensity_in_rfu"));
		
		settingsFinal.xAxis().get().setRequiredLimits(1, 1);
		settingsFinal.xAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);

		final ScatterGraphDataSourceDefault<HierarchyID<Dye>> data =
			new ScatterGraphDataSourceDefault<HierarchyID<Dye>>(HierarchyID.class, settingsFinal, calculation);
		
		final ScatterGraphView<HierarchyID<Dye>> view =
			new ScatterGraphView<HierarchyID<Dye>>(data, true);

		ScatterGraphActions.enableZoomSelect(data, view);
		views.add(view);
		// Recorded under the panel name, so getLeftGraphView or getRightGraphView can return it.
		map.put(graphKey, view);
		
		TextRenderer<ScatterData<HierarchyID<Dye>>> tooltipText =
			TooltipHelp.<ScatterData<HierarchyID<Dye>>, Pair<HierarchyID<Dye>, CQCall>>
				transformRenderer(
				new Transformer<ScatterData<HierarchyID<Dye>>,
					Pair<HierarchyID<Dye>, CQCall>>()
				{
					@SuppressWarnings("synthetic-access")
					@Override
					public Pair<HierarchyID<Dye>, CQCall> transform(
							ScatterData<HierarchyID<Dye>> v)
					{
						CQCall call = null;
						// Call lookup as in the static builder: the dye comes from identifier 1
						// and the well from the integer id.
						CMap<Dye, CQCallList> callsBD = callsBDIgnore.get();
						if (callsBD != null)
						{
							CQCallList list = callsBD.get(v.id().getAdditionalIdentifier(1));
							if (list != null)
							{
								call = list.get(v.id().getIntegerID());
							}
						}
						return new Pair<HierarchyID<Dye>, CQCall>(v.id(), call);
					}
				}, Arrays.asList(Messages.getString("QAnalysisViews.position"), Messages.getString("QAnalysisViews.sample"),
						QAnalysis.CQ_NAME, Messages.getString("QAnalysisViews.dye"), Messages.getString("QAnalysisViews.target")), new Transformer<Pair<HierarchyID<Dye>, CQCall>,
						Iterable<Object>>()
					{
					
				@Override
				@SuppressWarnings("synthetic-access")
				public Iterable<Object> transform(
						Pair<HierarchyID<Dye>, CQCall> v)
						{
					List<Object> tooltip = new ArrayList<Object>();
					// Here positions are named from the run layout and the device well count.
					tooltip.add(PCR.positionName(v.a().getIntegerID(), layoutDirect, numWells));
					tooltip.add(PCR.sampleName(v.a().getIntegerID(), wellsProp));
					if (allDyes.get().booleanValue()) {
						tooltip.add(Messages.getString("QAnalysisViews.not_displayed_when_showing_all_dyes"));
					} else {
						CQCall call = v.b();
						if (call == null) {
							tooltip.add("");
						} else {
							if (call.positive().get().booleanValue()) {
								tooltip.add(call.cq().get());
							} else {
								tooltip.add(Messages.getString("QAnalysisViews.negative"));
							}
						}
					}
					
					int wellIndex = v.a().getIntegerID();
					Dye dyeID = v.a().getAdditionalIdentifier(0);
					tooltip.add(dyeID == null ? "" : dyeID.name().get());
					
					//targetID
					if (wellsProp != null && wellsProp.get() != null &&
							wellsProp.get().size() > wellIndex) {
						Well well = wellsProp.get().get(wellIndex);
						if (well != null && well.dyeToTargets() != null && well.dyeToTargets().get() != null && well.dyeToTargets().get().containsKey(dyeID)) {
							PCRTarget target = well.dyeToTargets().get().get(dyeID);
							if (target != null && target.name() != null && target.name().get() != null) {
								tooltip.add(target.name().get());
							}
							else {
								tooltip.add("");
							}
						}
						else {
							tooltip.add("");
						}
					}
					else {
						tooltip.add("");
					}
					
					return tooltip;
					}
					});
		ScatterGraphActions.enableTooltips(view, data,
				new ScatterGraphTooltipRenderer(tooltipText, settingsFinal));
		PCR.enableSave(data, view);
		colorByListView.getComponent().setPrototypeDisplayValue(
				Messages.getString("QAnalysisViews.samples_placeholder"));
		
		// One row: the colour-by label and combo, then the dye label and the drop-down, which
		// takes the growing last column.
		FormLayout scaleLayout = new FormLayout("3dlu, default, 3dlu, pref, 3dlu, default, 3dlu, fill:5dlu:grow", "pref");
		DefaultFormBuilder scaleBuilder = new DefaultFormBuilder(scaleLayout);
		CellConstraints cc = new CellConstraints();
		
		scaleBuilder.add(new JLabel(Messages.getString("QAnalysisViews.color_by_label")), cc.xy(2, 1));
		scaleBuilder.add(colorByListView.getComponent(), cc.xy(4, 1));
		scaleBuilder.add(new JLabel(Messages.getString("QAnalysisViews.dye_label")), cc.xy(6, 1));
		scaleBuilder.add(dyeSelectionIgnore.getComponent(), cc.xy(8, 1));
		
		JPanel scalePanel = scaleBuilder.getPanel();
		// Minimum width of 420 pixels at the panel's preferred height.
		scalePanel.setMinimumSize(new Dimension(420, scalePanel.getPreferredSize().height));
		
		// The selector row is attached to the graph view itself, and the graph's component is what
		// goes into the card.
		view.addComponent(scalePanel);
		
		return view.getComponent();
	}
	
	/**
	 * Makes the parameter plots with their selectors and decision boundary settings
	 *
	 * @param wells
	 *         The wells
	 * @param selectedProp
	 *         Property which is filled with the indices of selected data points
	 * @param selectedDyes
	 *         The selected targets
	 * @param calls
	 *         Property filled with calls by target
	 * @param callsByDye
	 *         Property filled with calls by dye
	 * @param scale
	 *         The cq range of the device/run/well
	 * @param graphs
	 *         Map to add graphs to
	 * @param graphsKey
	 *         Key for adding to map
	 * @param layout
	 *         The layout of the run
	 * @param numWells
	 *         The number of wells that the contents of wells prop is representing
	 * @param runState
	 *         State of the run
	 * @param colorBy
	 *         What the series should be coloured by
	 * @param callingViewMode
	 *         The requested calling view mode
	 * @param desiredEmptyDataMessage
	 *         The message shown if there is no data
	 * @param taskTarget
	 *         The target for graph building tasks
	 * @param settings
	 *         The dye settings by target
	 * @param clazz
	 *         The dye settings class
	 * @param dyeSettingsViewSourceAdvanced
	 *         The source of the decision boundary views
	 * @return The view for the parameter plot as a {@link JComponent}
	 */
	private JComponent makeParameterGraph(
			final Prop<CList<Well>> wells,
			Prop<HierarchySelectionSet<Dye>> selectedProp,
			final MultiSelectionReference<PCRTarget> selectedDyes,
			final Prop<? extends CMap<PCRTarget, CQCallList>> calls,
			final Prop<CMap<Dye, CQCallList>> callsByDye,
			Prop<Vec> scale,
			Map<String, ScatterGraphView<HierarchyID<Dye>>> graphs,
			String graphsKey,
			final Prop<Layout> layout,
			final Prop<Integer> numWells,
			final Prop<RunState> runState,
			final Prop<ColorCQSeriesBy> colorBy,
			final Prop<CallingViewMode> callingViewMode,
			final Prop<String> desiredEmptyDataMessage,
			Target<Task> taskTarget,
			final Prop<CMap<PCRTarget, DS>> settings,
			final Class<DS> clazz,
			final DecisionBoundaryViewSource<DS> dyeSettingsViewSourceAdvanced)
	{
		// Label for the target drop-down, built the same way as the dye label of the amplification
		// graph but with the number-of-targets suffix.
		Prop<String> displayedDyes = Props.calculated(String.class, "label",
				new Calculation<String>() {
					@SuppressWarnings("synthetic-access")
					@Override
					public Set<? extends Changeable> getSources() {
						Set<Changeable> sources = new HashSet<Changeable>();
						sources.add(selectedDyes);
						return sources;
					}
					
					@SuppressWarnings("synthetic-access")
					@Override
					public String calculate() {
						if (selectedDyes == null) {
							return "";
						} else {
							if (selectedDyes.selection() == null) {
								return "";
							} else {
								if (selectedDyes.selection().get() == null) {
									return "";
								} else {
									if (selectedDyes.selection().get()
											.isEmpty()) {
										return "";
									} else if (selectedDyes.selection().get()
											.size() == 1) {
										return selectedDyes.value()
												.get()
												.get(selectedDyes.selection()
														.get().iterator().next()).name()
												.get();
									} else {
										return selectedDyes.selection()
												.get().size() + Messages.getString("QAnalysisViews.number_of_targets");
									}
								}
							}
						}
					}
				});
		
		// Drop-down of target names bound to the per-slot target multi-selection; its reference
		// also feeds refMap below.
		final MultiSelectionDropDownListView<PCRTarget> dyeSelection =
				new MultiSelectionDropDownListView<PCRTarget>(PCRTarget.class, selectedDyes,
						new TableRowView<PCRTarget>() {
							@SuppressWarnings("synthetic-access")
							@Override
							public int getColumnCount() {
								return 1;
							}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public boolean isEditable(PCRTarget row, int col) {
								return false;
							}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public Class<?> getColumnClass(int col) {
								return String.class;
							}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public String getColumnName(int col) {
								return Messages.getString("QAnalysisViews.target");
							}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public Object getColumn(PCRTarget row, int col) {
								return row.name().get();
							}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public void setColumn(PCRTarget row, int col, Object value)
							{}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public void addListener(TableRowViewListener listener)
							{}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public void removeListener(
									TableRowViewListener listener)
							{}
							
							@SuppressWarnings("synthetic-access")
							@Override
							public void dispose()
							{}
						},
						50,
						200,
						false,
						displayedDyes,
						Messages.getString("QAnalysisViews.multiple_selection_of_targets_explanation"));
		views.add(dyeSelection);
		
		// Shared by both parameter graphs built below.
		final PropImmutable<Boolean> allDyes = PropImmutable.editable(
				"allDyes", false);
		
		//The combo box for the user to select what to colour the objects by
		List<ColorCQSeriesBy> colorByList = new ArrayList<ColorCQSeriesBy>();
		
		colorByList.add(ColorCQSeriesBy.SAMPLE);
		colorByList.add(ColorCQSeriesBy.CQ);
		colorByList.add(ColorCQSeriesBy.TARGET);
		colorByList.add(ColorCQSeriesBy.POSNEG);
		// Colouring by assignment is offered only on parameter graphs.
		colorByList.add(ColorCQSeriesBy.ASSIGNMENT);

		final ListPropDefault<ColorCQSeriesBy> colorByListProp = 
				ListPropDefault.create(ColorCQSeriesBy.class, 
						"colorList", new CListDefault<ColorCQSeriesBy>(colorByList));
		
		final ListComboView<ColorCQSeriesBy> colorByListView =
				ListComboView.create(ColorCQSeriesBy.class, colorByListProp, colorBy);
		
		views.add(colorByListView);
		
		colorByListView.getComponent().setPrototypeDisplayValue(Messages.getString("QAnalysisViews.assignment_selection_placeholder"));
		
		// The two axes choices offered in the combo.
		List<CallingViewMode> callingViewModeList = new ArrayList<CallingViewMode>();
		
		callingViewModeList.add(CallingViewMode.QUALITY_INTENSITY);
		callingViewModeList.add(CallingViewMode.QUALITY_PERFORMANCE);
		
		final ListPropDefault<CallingViewMode> callingViewModeListProp = 
				ListPropDefault.create(CallingViewMode.class, 
						"callingViewModeList", new CListDefault<CallingViewMode>(callingViewModeList));
		
		// The calling view mode actually used, as decided by the decision boundary view source
		final Prop<CallingViewMode> callingViewModeProp = Props.calculated(
			CallingViewMode.class, "callingViewMode", callingViewMode, settings)
			.returning(new Source<CallingViewMode>()
			{
				// Both the requested-mode prop and the settings map are sources, so a change to
				// either recalculates the mode.
				@SuppressWarnings("synthetic-access")
				@Override
				public CallingViewMode get() throws NoInstanceAvailableException
				{
					return dyeSettingsViewSourceAdvanced.callingViewModeToUse(callingViewMode, settings);
				}
			});
		
		// The combo edits the requested mode, not the calculated one.
		final ListComboView<CallingViewMode> callingViewModeListView =
				ListComboView.create(CallingViewMode.class, callingViewModeListProp, callingViewMode);
	
		views.add(callingViewModeListView);
		callingViewModeListView.getComponent().setPrototypeDisplayValue(Messages.getString("QAnalysisViews.q_vs_i_selection_placeholder"));
		/*
		 * The callingViewModeComponent holds the Q vs I drop down menu, which is shown only
		 * when the calling view mode is editable.
		 */
		FormLayout callingViewModeLayout = new FormLayout(
				"3dlu, pref, 3dlu, fill:5px:grow", "1px, pref");
		DefaultFormBuilder callingViewModeBuilder = new DefaultFormBuilder(callingViewModeLayout);
		CellConstraints cc = new CellConstraints();
		
		callingViewModeBuilder.add(new JLabel(Messages.getString("QAnalysisViews.graph_axes_label")), cc.xy(2, 2));
		callingViewModeBuilder.add(callingViewModeListView.getComponent(), cc.xy(4, 2));
		
		final JPanel callingViewModeComponent = callingViewModeBuilder.getPanel();
		
		// Recalculated from the calculated mode and the settings map.
		Prop<Boolean> callingViewModeDisplay = Props.calculated(
			Boolean.class, "displayCallingComponent", callingViewModeProp, settings)
			.returning(new Source<Boolean>()
			{
				@SuppressWarnings("synthetic-access")
				@Override
				public Boolean get() throws NoInstanceAvailableException
				{
					return dyeSettingsViewSourceAdvanced.callingViewModeEditable(callingViewModeProp, settings);
				}
			});
		
		final HidingView callingViewModeDisplayView = new HidingView(callingViewModeDisplay, true,	callingViewModeComponent);
		views.add(callingViewModeDisplayView);
		
		// Same selector row as the amplification graph, with target in place of dye.
		FormLayout scaleLayout = new FormLayout("3dlu, default, 3dlu, pref, 3dlu, default, 3dlu, fill:5dlu:grow",
				"fill:pref:grow");
		DefaultFormBuilder scaleBuilder = new DefaultFormBuilder(scaleLayout);
		
		scaleBuilder.add(new JLabel(Messages.getString("QAnalysisViews.color_by_label")), cc.xy(2, 1));
		scaleBuilder.add(colorByListView.getComponent(), cc.xy(4, 1));
		scaleBuilder.add(new JLabel(Messages.getString("QAnalysisViews.target_label")), cc.xy(6, 1));
		scaleBuilder.add(dyeSelection.getComponent(), cc.xy(8, 1));
		
		JPanel scalePanel = scaleBuilder.getPanel();
		
		//Settings of the selected targets, in the order of the target list,
		//read from the map of settings so they are up to date after editing
		Reference<CMap<PCRTarget, DS>> refMap = ReferenceDefault.create(Props.calculatedMap(PCRTarget.class, clazz,
				"selectedTargets", new Calculation<Map<PCRTarget, DS>>() {
					// Recalculated when the settings map or the drop-down's reference changes.
					@SuppressWarnings("synthetic-access")
					@Override
					public Set<? extends Changeable> getSources() {
						Set<Changeable> sources = new HashSet<Changeable>();
						sources.add(settings);
						sources.add(dyeSelection.reference());
						return sources;
					}
					
					@SuppressWarnings("synthetic-access")
					@Override
					public Map<PCRTarget, DS> calculate() {
						// TreeMap ordered by each target's index in the drop-down's list, falling
						// back to the targets' natural order when that list is missing. Example:
						// with the list T1, T2, T3 and selection {2, 0}, the map is ordered T1
						// then T3, each with its settings.
						Map<PCRTarget, DS> result = new TreeMap<PCRTarget, DS>(new Comparator<PCRTarget>() {
							@Override
							public int compare(PCRTarget o1, PCRTarget o2) {
								//to ensure the settings match the targets, need to use the list from dyeSelection.reference()
								//since that matches the selections
								MultiSelectionReference<PCRTarget> targetAssignments = dyeSelection.reference();
								if (targetAssignments != null)
								{
									CList<PCRTarget> taList = targetAssignments.value().get();
									if (taList != null)
										return Integer.compare(taList.indexOf(o1), taList.indexOf(o2));
								}
								
								return o1.compareTo(o2);
							}
						});
						
						if (dyeSelection.reference() != null && dyeSelection.reference().selection() != null && 
								dyeSelection.reference().selection().get() != null) {
							// Each selected index is resolved through the drop-down's list, and
							// its settings are read from the current settings map.
							for (int index : dyeSelection.reference().selection().get()) {
								PCRTarget target = dyeSelection.reference().value().get().get(index);
								result.put(target, settings.get().get(target));
							}
						}
						
						return result;
		}
				}));
		
		
		// Two graphs, one per calling mode, share the selection, allDyes, graph map and key. The
		// intensity graph is created second, so graphs keeps it under graphsKey.
		ScatterGraphView<HierarchyID<Dye>> qualityPerformance = makeParametersGraph(CallingViewMode.QUALITY_PERFORMANCE,
				allDyes, wells, selectedProp, selectedDyes, calls, callsByDye, scale, graphs, graphsKey, layout,
				numWells, runState, colorBy, callingViewMode, desiredEmptyDataMessage, taskTarget, settings, clazz,
				dyeSettingsViewSourceAdvanced);
		
		ScatterGraphView<HierarchyID<Dye>> qualityIntensity = makeParametersGraph(CallingViewMode.QUALITY_INTENSITY,
				allDyes, wells, selectedProp, selectedDyes, calls, callsByDye, scale, graphs, graphsKey, layout, numWells,
				runState, colorBy, callingViewMode, desiredEmptyDataMessage, taskTarget, settings, clazz,
				dyeSettingsViewSourceAdvanced);
		
		//Decision boundary settings views for each of the two graphs
		JView performanceSelectorContent = dyeSettingsViewSourceAdvanced.get(refMap, qualityPerformance, calls,
				wells, Props.create(CallingViewMode.class, "callingViewMode",
						CallingViewMode.QUALITY_PERFORMANCE));
		// Each decision boundary view gets a fixed mode prop matching its graph rather than the
		// calculated mode.
		views.add(performanceSelectorContent);
		
		JView intensitySelectorContent = dyeSettingsViewSourceAdvanced.get(refMap, qualityIntensity, calls, wells,
				Props.create(CallingViewMode.class, "callingViewMode",
						CallingViewMode.QUALITY_INTENSITY));
		views.add(intensitySelectorContent);

		// True exactly when the calculated mode is QUALITY_INTENSITY.
		Prop<Boolean> displayQVsIProp = Props.calculated(Boolean.class, "displayQVsIProp",
				callingViewModeProp).returning(new Source<Boolean>() {
					@SuppressWarnings("synthetic-access")
					@Override
					public Boolean get()
							throws NoInstanceAvailableException {
						return callingViewModeProp.get() == CallingViewMode.QUALITY_INTENSITY ? true : false;
					}
			});
		
		//Create card view from the quality vs intensity or performance dbs graphs
		//and then add them into the build panel along with other non-dbs graphs
		CardsView qIorqPCard = new CardsView(displayQVsIProp, qualityIntensity.getComponent(),
				qualityPerformance.getComponent());
		// Both card views switch on displayQVsIProp with the intensity view first, so the graph
		// and its boundary settings change together.
		views.add(qIorqPCard);

		CardsView qIorqPSelectorCard = new CardsView(displayQVsIProp, intensitySelectorContent.getComponent(),
				performanceSelectorContent.getComponent());
		views.add(qIorqPSelectorCard);

		// One column: graph cards in row 1 growing by 0.75, selectors in row 3, the axes combo in
		// row 5, and boundary settings in row 7 growing by 0.25.
		FormLayout parametersLayout = new FormLayout("fill:180px:grow", 
				"fill:150px:grow(0.75), 0dlu, " + "pref"  + ", 2px, pref, 2px, fill:pref:grow(0.25)");
		DefaultFormBuilder builderParameters = new DefaultFormBuilder(parametersLayout);
		builderParameters.add(qIorqPCard.getComponent(), cc.xy(1, 1));
		builderParameters.add(scalePanel, cc.xy(1, 3));
		builderParameters.add(callingViewModeDisplayView.getComponent(), cc.xy(1, 5));
		builderParameters.add(qIorqPSelectorCard.getComponent(), cc.xy(1, 7));
		
		// The whole stack scrolls when it is taller than the card.
		JScrollPane pane = new JScrollPane(builderParameters.getPanel());
		pane.setBorder(null);
		
		return pane;
	}
	
	/**
	 * Builds one parameter scatter graph and registers it in views and in graphs under graphsKey;
	 * makeParameterGraph calls it once per mode. Only viewModeIgnore decides the y parameter, the
	 * y title and the y limits.
	 */
	public ScatterGraphView<HierarchyID<Dye>> makeParametersGraph(
			final CallingViewMode viewModeIgnore, 
			final Prop<Boolean> allDyes, 
			final Prop<CList<Well>> wells,
			final Prop<HierarchySelectionSet<Dye>> selectedProp,
			final MultiSelectionReference<PCRTarget> selectedDyes,
			final Prop<? extends CMap<PCRTarget, CQCallList>> calls,
			final Prop<? extends CMap<Dye, CQCallList>> callsByDye,
			Prop<Vec> scale, 
			Map<String, ScatterGraphView<HierarchyID<Dye>>> graphs, 
			String graphsKey, 
			final Prop<Layout> layout,
			final Prop<Integer> numWells, 
			final Prop<RunState> runState, 
			final Prop<ColorCQSeriesBy> colorBy,
			final Prop<CallingViewMode> callingViewMode,
			final Prop<String> desiredEmptyDataMessage,
			Target<Task> taskTarget,
			final Prop<CMap<PCRTarget, DS>> settings,
			final Class<DS> dyeSettingsClass,
			final DecisionBoundaryViewSource<DS> dyeSettingsViewSourceAdvanced) {
		
		// The graph settings
		final GraphSettings<HierarchyID<Dye>> settings2 = new GraphSettings<HierarchyID<Dye>>(
				selectedProp);
		settings2.quality().set(true);
		settings2.nullData().set(PCR.standardAnalysisEmptyDataMessage());

		// Keeps the empty-data text in step with the calculated message, as in the amplification
		// graph.
		taskTarget.put(BuildTask.on(desiredEmptyDataMessage).withResponse(
				new CancellableResponse() {
					@Override
					public void respond(AtomicBoolean doCancel) {
						settings2.nullData().set(desiredEmptyDataMessage.get());
					}
				}));

		// x and y hold the parameter names that the calculation reads from each call: the linear
		// fit ratio on x, and intensity or efficiency on y depending on the mode. The extended
		// table reads the same names from the parameters map.
		Prop<String> x = Props.<String>create("x", "Linear fit ratio");
		Prop<String> y;

		if (viewModeIgnore == CallingViewMode.QUALITY_INTENSITY) {
			y = Props.<String>create("y", "Intensity");
		} else {
			y = Props.<String>create("y", "Efficiency");
		}

		// Log scaling of each axis comes from the advanced source.
		CQCallParameterCalculation calculation = new CQCallParameterCalculation(
				colorBy, calls, wells, selectedDyes, allDyes, scale, x, y, dyeSettingsViewSourceAdvanced.xLog(), dyeSettingsViewSourceAdvanced.yLog());

		// The x title is the quality label; the extended table's quality column is log10 of the
		// same linear fit ratio.
		settings2.xStyle().get().axisTitle().set(Messages.getString("QAnalysisViews.quality"));
		
		if (viewModeIgnore == CallingViewMode.QUALITY_INTENSITY) {
			settings2.yStyle().get().axisTitle().set(Messages.getString("QAnalysisViews.intensity"));
		} else {
			settings2.yStyle().get().axisTitle().set(Messages.getString("QAnalysisViews.performance"));
		}

		settings2.xAxis().get().setPadding(0.1, 0.1);
		settings2.yAxis().get().setPadding(0.1, 0.1);
		settings2.xAxis().get().setRequiredLimits(0, 1);
		settings2.xAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);

		if (viewModeIgnore == CallingViewMode.QUALITY_INTENSITY) {
			settings2.yAxis().get().setRequiredLimits(0, 0);
		} else {
			settings2.yAxis().get().setRequiredLimits(1, 2);
		}
		settings2.yAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
		
		final ScatterGraphDataSourceDefault<HierarchyID<Dye>> data = new ScatterGraphDataSourceDefault<HierarchyID<Dye>>(
				HierarchyID.class, settings2, calculation);

		final ScatterGraphView<HierarchyID<Dye>> view2 = new ScatterGraphView<HierarchyID<Dye>>(
				data, true);

		ScatterGraphActions.enableZoomSelect(data, view2);
		views.add(view2);
		// Replaces any earlier entry under the same key.
		graphs.put(graphsKey, view2);

		TextRenderer<ScatterData<HierarchyID<Dye>>> tooltipText2 = TooltipHelp
				.<ScatterData<HierarchyID<Dye>>, Pair<HierarchyID<Dye>, CQCall>> transformRenderer(
						new Transformer<ScatterData<HierarchyID<Dye>>, Pair<HierarchyID<Dye>, CQCall>>() {
							@SuppressWarnings("synthetic-access")
							@Override
							public Pair<HierarchyID<Dye>, CQCall> transform(
									ScatterData<HierarchyID<Dye>> v) {
								CQCall call = null;
								// Call lookup: the dye comes from identifier 1 and the well from
								// the integer id.
								CMap<Dye, CQCallList> callsBD = callsByDye.get();
								if (callsBD != null) {
									CQCallList list = callsBD.get(v.id()
											.getAdditionalIdentifier(1));
									if (list != null) {
										call = list.get(v.id().getIntegerID());
									}
								}
								return new Pair<HierarchyID<Dye>, CQCall>(v
										.id(), call);
							}
						}, Arrays.asList(Messages.getString("QAnalysisViews.position"), Messages.getString("QAnalysisViews.sample"),
								QAnalysis.CQ_NAME, Messages.getString("QAnalysisViews.dye"), Messages.getString("QAnalysisViews.target")),
						new Transformer<Pair<HierarchyID<Dye>, CQCall>, Iterable<Object>>() {
							@SuppressWarnings("synthetic-access")
							@Override
							public Iterable<Object> transform(
									Pair<HierarchyID<Dye>, CQCall> v) {
								// Five values in heading order, built as in the amplification
								// graph tooltips.
								List<Object> result = new ArrayList<Object>();
								result.add(PCR.positionName(v.a()
										.getIntegerID(), layout, numWells));
								result.add(PCR.sampleName(v.a()
										.getIntegerID(), wells));
								if (allDyes.get().booleanValue()) {
									result.add(Messages.getString("QAnalysisViews.not_displayed_when_showing_all_dyes"));
								} else {
									CQCall call = v.b();
									if (call == null) {
										result.add("");
									} else {
										if (call.positive().get().booleanValue()) {
											result.add(call.cq().get());
										} else {
											result.add(Messages.getString("QAnalysisViews.negative"));
										}
									}
								}

								int wellIndex = v.a().getIntegerID();
								Dye dyeID = v.a().getAdditionalIdentifier(0);
								result.add(dyeID == null ? "" : dyeID.name().get());

								//targetID
								if (wells != null && wells.get() != null
										&& wells.get().size() > wellIndex) {
									Well well = wells.get().get(wellIndex);
									if (well != null
											&& well.dyeToTargets() != null
											&& well.dyeToTargets().get() != null
											&& well.dyeToTargets().get()
													.containsKey(dyeID)) {
										PCRTarget target = well
												.dyeToTargets().get().get(dyeID);
										if (target != null
												&& target.name() != null
												&& target.name().get() != null) {
											result.add(target.name().get());
										} else {
											result.add("");
										}
									} else {
										result.add("");
									}
								} else {
									result.add("");
								}

								return result;
							}
						});
		ScatterGraphActions.enableTooltips(view2, data,
				new ScatterGraphTooltipRenderer(tooltipText2, settings2));
		PCR.enableSave(data, view2);
		return view2;
	}
	
	/**
	 * Column layout of the results table, with fixed widths for the standard columns
	 * and five columns per dye
	 */
	private static class ResultsByDyeColumnLayout implements ColumnLayout {
		
		/**
		 * Sizes the columns of the composite results model: a fixed prefix, then for n dyes, n
		 * target columns, n type columns, 2n Cq and positive columns, and n AQ columns. Returns no
		 * column infos when the count does not fit that shape.
		 */
		@Override
		public Iterable<ColumnInfo> layout(TableModel model) {
			// Number of columns before the per-dye columns
			int minRequiredColumns = 4;
			// The prefix is four columns, or five when the index column is shown.
			if (PCR.showIndexColumn())
			{
				minRequiredColumns++;
			}
			int targetsColumnIndex = minRequiredColumns;
			int numRequiredColumns = model.getColumnCount();
			// Fewer columns than the prefix gives no layout.
			if (numRequiredColumns < minRequiredColumns)
			{
				return new LinkedList<ColumnInfo>();
			}
			// Each dye has five columns
			int numTargets = (numRequiredColumns - minRequiredColumns) / 5;
			// This should be an integer - if it is not, there is something wrong with the columns
			if (minRequiredColumns + 5 * numTargets != numRequiredColumns)
			{
				// Example with the index column: 15 columns give n = (15 − 5) / 5 = 2, and 5 + 10
				// = 15 passes; 16 columns also give n = 2, but 15 ≠ 16, so no layout.
				return new LinkedList<ColumnInfo>();
			}
			List<ColumnInfo> columns = new LinkedList<ColumnInfo>();
			
			final int indexColumnWidth = 60;
			// Column 1 is fixed at 60 pixels.
			columns.add(new ColumnInfoDefault(1, indexColumnWidth, indexColumnWidth, indexColumnWidth));
			if (PCR.showIndexColumn())
			{
				// The index column, when shown, is 40 to 60 pixels wide.
				columns.add(new ColumnInfoDefault(2, 40, 40, 60));
			}
			// This column, 3 with the index column or 2 without, gets a text-area editor and a
			// notable renderer.
			columns.add(new ColumnInfoDefault(PCR.showIndexColumn() ? 3 : 2, 45,
					new TextAreaCellEditor(Messages.getString("QAnalysisViews.edit_well_notes")),
					new IconAndHTMLCellRenderer(NotableRenderer.get(false))));
			// Column 0 is fixed at 40 pixels.
			columns.add(new ColumnInfoDefault(0, 40, 40, 40));
			columns.add(new ColumnInfoDefault(PCR.showIndexColumn() ? 4 : 3, 100, 0, 10000));
			// Per-dye blocks follow the model order. Example with the index column and n = 2:
			// targets at 5 and 6, types at 7 and 8, Cq and positive pairs at 9–10 and 11–12, and
			// AQ at 13 and 14.
			for (int i = 0; i < numTargets; i++)
			{
				columns.add(new ColumnInfoDefault(targetsColumnIndex + i, 100, 0, 10000));
				columns.add(new ColumnInfoDefault(
						targetsColumnIndex + numTargets + i, 50, 0, 10000));
				// Cq columns are given the CQ name as an extra argument.
				columns.add(new ColumnInfoDefault(targetsColumnIndex + 2 * numTargets + 2 * i, 100,
						0, 10000, null, null, QAnalysis.CQ_NAME));
				// Narrow column for the positive indicator
				columns.add(new ColumnInfoDefault(targetsColumnIndex + 2 * numTargets + 2 * i + 1,
						35, 10, 35));
				columns.add(new ColumnInfoDefault(targetsColumnIndex + 4 * numTargets + i, 100, 0, 10000));
			}
			
			return columns;
		}
	}
	
	/**
	 * Similar to the {@link ResultsByDyeColumnLayout} class, except this class handles the extended
	 * results view, which includes the CQ parameters in the columns.
	 */
	private static class ExtendedResultsByDyeColumnLayout implements ColumnLayout {
				
		/**
		 * Same prefix as the standard layout, but each dye takes ten columns: target, type, seven
		 * call columns and AQ.
		 */
		@Override
		public Iterable<ColumnInfo> layout(TableModel model) {
			// Number of columns before the per-dye columns
			int minRequiredColumns = 4;
			if (PCR.showIndexColumn())
			{
				minRequiredColumns++;
			}
			int targetsColumnIndex = minRequiredColumns;
			int numRequiredColumns = model.getColumnCount();
			if (numRequiredColumns < minRequiredColumns)
			{
				return new LinkedList<ColumnInfo>();
			}
			// Each dye has ten columns
			
			int numTargets = (numRequiredColumns - minRequiredColumns) / 10;
			// This should be an integer - if it is not, there is something wrong with the columns
			if (minRequiredColumns + 10 * numTargets != numRequiredColumns)
			{
				// Example without the index column: 14 columns give n = (14 − 4) / 10 = 1, and 4 +
				// 10 = 14 passes.
				return new LinkedList<ColumnInfo>();
			}
			List<ColumnInfo> columns = new LinkedList<ColumnInfo>();
			
			final int indexColumnWidth = 60;
			columns.add(new ColumnInfoDefault(1, indexColumnWidth, indexColumnWidth, indexColumnWidth));
			if (PCR.showIndexColumn())
			{
				columns.add(new ColumnInfoDefault(2, 40, 40, 60));
			}
			columns.add(new ColumnInfoDefault(PCR.showIndexColumn() ? 3 : 2, 45,
					new TextAreaCellEditor(Messages.getString("QAnalysisViews.edit_well_notes")),
					new IconAndHTMLCellRenderer(NotableRenderer.get(false))));
			columns.add(new ColumnInfoDefault(0, 40, 40, 40));
			columns.add(new ColumnInfoDefault(PCR.showIndexColumn() ? 4 : 3, 100, 0, 10000));

			for (int i = 0; i < numTargets; i++)
			{
				columns.add(new ColumnInfoDefault(targetsColumnIndex + i, 100, 0, 10000));
				columns.add(new ColumnInfoDefault(
						targetsColumnIndex + numTargets + i, 50, 0, 10000));
				// Seven call columns per dye start after the n target and n type columns. Example
				// with no index column and n = 1: target at 4, type at 5, Cq at 6, positive at 7,
				// parameters at 8 to 12, and AQ at 13.
				int nextColumnsIndex = targetsColumnIndex + 2 * numTargets + 7 * i;
				columns.add(new ColumnInfoDefault(nextColumnsIndex, 100,
						0, 10000, null, null, QAnalysis.CQ_NAME));
				// Narrow column for the positive indicator
				columns.add(new ColumnInfoDefault(nextColumnsIndex + 1, 35, 10, 35));
				columns.add(new ColumnInfoDefault(nextColumnsIndex + 2, 100, 0, 10000));
				columns.add(new ColumnInfoDefault(nextColumnsIndex + 3, 100, 0, 10000));
				columns.add(new ColumnInfoDefault(nextColumnsIndex + 4, 100, 0, 10000));
				columns.add(new ColumnInfoDefault(nextColumnsIndex + 5, 100, 0, 10000));
				columns.add(new ColumnInfoDefault(nextColumnsIndex + 6, 100, 0, 10000));
				// AQ columns come after all 7n call columns.
				columns.add(new ColumnInfoDefault(targetsColumnIndex + 2 * numTargets + 7 * numTargets + i, 100, 0, 10000));
			}
			
			return columns;
		}
	}

	/**
	 * Constructs the table view for the type and results of calls
	 * @param analysisRef The analysis
	 * @param selectedWellsProp The selected well indices, or null to use a new selection
	 * @return The table view
	 */
	public static <S extends QAnalysisSettings<DS>, DS extends CQDyeSettings<R>, R extends CQDyeResult, A extends QAnalysis<S, DS, R>>
			MultiSelectionListTableView buildResultsByDyeView(Reference<? extends A> analysisRef,
					SetProp<Integer> selectedWellsProp)
	{
		// A null selection gets a new set prop, so this table's selection is not shared.
		if (selectedWellsProp == null)
		{
			// Use new prop
			selectedWellsProp = SetPropDefault.create(Integer.class, "selectedWellIndices");
		}
		// calls by dye.
		
		Prop<CMap<Dye, CQCallList>> resultsAndTypesPropIgnore =
				(Prop<CMap<Dye, CQCallList>>) PathPropBuilder.mapFromRef(Dye.class,
						CQCallList.class, analysisRef).to(QAnalysis.toCallsByDye);
		Reference<CList<Well>> wellsIgnore =
				PathPropBuilder.listFromRef(Well.class, analysisRef).via(QAnalysis.toExperiment)
						.via(Experiment.toSampleData).toRef(SampleData.toWells);
		Reference<Layout> layout =
				PathPropBuilder.fromRef(Layout.class, analysisRef).via(QAnalysis.toExperiment)
						.via(Experiment.toRun).toRef(Run.toLayout);
		Prop<CList<Dye>> dyeList = (Prop<CList<Dye>>) PathPropBuilder
				.listFromRef(Dye.class, analysisRef).to(QAnalysis.toAnalysedDyes);
		
		// Row view over calls: the Cq, and one combined positive/indeterminate value. Any row that
		// is not a CQCall yields null cells.
		TableRowView<Bean> near = new TableRowView<Bean>() {
			@Override
			public int getColumnCount() {
				return 2;
			}
			
			@Override
			public boolean isEditable(Bean row, int col) {
				return false;
			}
			
			@Override
			public Class<?> getColumnClass(final int col) {
				// Used to determine what object class is returned
				// by getColumn
				switch (col)
				{
				case 0:
					return Double.class;
				case 1:
					return PosNegIndeterminate.class;
				default:
					return Double.class;
				}
			}
			
			@Override
			public String getColumnName(final int col) {
				// The name of the columns should be either CQ or
				// Positive
				switch (col)
				{
				case 0:
					return Messages.getString("QAnalysisViews.cq");
				case 1:
					return Messages.getString("QAnalysisViews.positive");
				default:
					return null;
				}
			}
			
			@Override
			public Object getColumn(Bean row, int col) {
				// Either Cq, Positive, Indeterminate
				if (row == null)
				{
					return null;
				}
				if (!(row instanceof CQCall))
				{
					return null;
				}
				CQCall rowResults = (CQCall) row;
				switch (col)
				{
				case 0:
					return rowResults.cq().get();
				case 1:
					// Combines the positive and indeterminate flags into one cell value.
					return new PosNegIndeterminate(rowResults.positive().get(), rowResults
							.indeterminate().get());
				default:
					return null;
				}
			}
			
			@Override
			public void setColumn(Bean row, int col, Object value)
			{
				
			}
			
			@Override
			public void addListener(TableRowViewListener listener)
			{
				
			}
			
			@Override
			public void removeListener(TableRowViewListener listener)
			{
				
			}
			
			@Override
			public void dispose()
			{
				
			}
		};
		
		// The position column is sized to the wells list.
		ListTableModel<Position> wellColumnModel = PCRViewUtils
				.buildPositionModel(layout, CollectionSizeCalculation.prop(
						"wellCount", wellsIgnore.value()));
		
		// One block of result columns per dye, in dyeList order.
		MapListTableModelColumnOrder<Dye, Bean> results =
				new MapListTableModelColumnOrder<>(resultsAndTypesPropIgnore, dyeList, near);
		
		// The index column
		BeanRowView<Well> indexColumnView = new BeanRowView<Well>(new Well());
		// Index column, shown only when PCR enables it.
		ListTableModel<Well> indexColumnModel =
				new ListTableModel<Well>(wellsIgnore, indexColumnView, PCR
						.showIndexColumn(), Messages.getString("QAnalysisViews.index_symbol"), 1);
		// Target column
		Prop<CMap<Dye, TargetList>> targetsByDyeProp = (Prop<CMap<Dye, TargetList>>) PathPropBuilder
				.mapFromRef(Dye.class, TargetList.class, analysisRef).to(QAnalysis.toAnalysedTargetsByDye);
		TableRowViewDirect<PCRTarget> targetRowView = new TableRowViewDirect<PCRTarget>(
				PCRTarget.class, "");
		MapListTableModelColumnOrder<Dye, PCRTarget> targetModel = 
				new MapListTableModelColumnOrder<Dye, PCRTarget>(targetsByDyeProp, dyeList, targetRowView, true);
		
		// The type column
		Prop<CMap<Dye, TargetAssignmentList>> assignedTypeByDyeProp =
			(Prop<CMap<Dye, TargetAssignmentList>>) PathPropBuilder.mapFromRef(Dye.class,
					TargetAssignmentList.class, analysisRef).to(QAnalysis.toAssignmentsByDye);
		TableRowViewDirect<TAControl> typeRowView = new TableRowViewDirect<TAControl>(TAControl.class,
				Messages.getString("QAnalysisViews.type"));
		MapListTableModelColumnOrder<Dye, TAControl> typeModel = 
				new MapListTableModelColumnOrder<Dye, TAControl>(assignedTypeByDyeProp, dyeList, typeRowView);

		Prop<CMap<Dye, AQCallList>> aqResultsByDyeProp =
				(Prop<CMap<Dye, AQCallList>>) PathPropBuilder.mapFromRef(Dye.class,
						AQCallList.class, analysisRef).to(QAnalysis.toAQCallsByDye);
		BeanRowView aqResultsView = new BeanRowView<>(new AQCallDefault(0.0));
		MapListTableModelColumnOrder aqResultsModel = 
				new MapListTableModelColumnOrder<>(aqResultsByDyeProp,
						dyeList, aqResultsView, false);
		
		Reference<CList<AnalysisExclusion>> exclusionsListRef =
			PathPropBuilder.listFromRef(AnalysisExclusion.class, analysisRef)
							.via(QAnalysis.toQSettings()).via(QAnalysisSettings.toExclusions)
							.toRef(AnalysisExclusionList.toExclusions);
		BeanRowView<AnalysisExclusion> exclusionViewIgnore =
			new BeanRowView<AnalysisExclusion>(new AnalysisExclusionDefault());
		
		ListTableModel<AnalysisExclusion> exclusionModelIgnore =
			new ListTableModel<AnalysisExclusion>(exclusionsListRef, exclusionViewIgnore);
		
		// The model order fixes the column order that the column layout relies on: exclusions,
		// positions, index, targets, types, results and AQ.
		List<TableModel> models = new ArrayList<TableModel>(7);
		models.add(exclusionModelIgnore);
		models.add(wellColumnModel);
		models.add(indexColumnModel);
		models.add(targetModel);
		models.add(typeModel);
		models.add(results);
		models.add(aqResultsModel);
		
		// Places the columns of all seven models side by side in one table model.
		ColumnCompositeTableModel modelIgnore = new ColumnCompositeTableModel(models);
		
		// Row selection is bound to selectedWellsProp.
		MultiSelectionListTableView near2 = new MultiSelectionListTableView(modelIgnore, selectedWellsProp, new ResultsByDyeColumnLayout(), true, true);
		
		// Well renderers are set first, then the renderers for assignment, dye and position cells.
		SampleDataDefaultViewFactory.setRenderersForWells(near2);
		
		near2.setDefaultRenderer(TAControl.class, new IconAndHTMLCellRenderer(new TargetAssignmentRenderer()));
		near2.setDefaultRenderer(Dye.class, new DefaultTableCellRenderer());
		near2.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
		
		return near2;
	}
	
	/**
	 * Instance version of the static builder, built on props supplied by the constructor and
	 * registered in views. With extendedViewEnabled, it uses the seven-column row view and the
	 * extended layout; it also sets the positive/indeterminate renderer.
	 */
	private MultiSelectionListTableView buildResultsByDyeView(Prop<CMap<Dye, CQCallList>> cqResultsPropIgnore,
			Reference<? extends A> analysisRef, Prop<? extends CSet<Integer>> selectedWellsProp,
			Reference<CList<Well>> wellRef, Prop<CList<Dye>> dyeList, Reference<Layout> layout, boolean extendedViewEnabled)
	{
		TableRowView<Bean> near;
		
		near = new TableRowView<Bean>() {
			@Override
			public int getColumnCount() {
				return 2;
			}
			
			@Override
			public boolean isEditable(Bean row, int col) {
				return false;
			}
			
			@Override
			public Class<?> getColumnClass(final int col) {
				// Used to determine what object class is returned
				// by getColumn
				switch (col)
				{
				case 0:
					return Double.class;
				case 1:
					return PosNegIndeterminate.class;
				default:
					return Double.class;
				}
			}
			
			@Override
			public String getColumnName(final int col) {
				// The name of the columns should be either CQ or
				// Positive
				switch (col)
				{
				case 0:
					return Messages.getString("QAnalysisViews.cq");
				case 1:
					return Messages.getString("QAnalysisViews.positive");
				default:
					return null;
				}
			}
			
			@Override
			public Object getColumn(Bean row, int col) {
				// Either Cq, Positive, Indeterminate
				if (row == null)
				{
					return null;
				}
				if (!(row instanceof CQCall))
				{
					return null;
				}
				CQCall rowResults = (CQCall) row;
				switch (col)
				{
				case 0:
					return rowResults.cq().get();
				case 1:
					return new PosNegIndeterminate(rowResults.positive().get(), rowResults
							.indeterminate().get());

				default:
					return null;
				}
			}
			
			@Override
			public void setColumn(Bean row, int col, Object value)
			{
				
			}
			
			@Override
			public void addListener(TableRowViewListener listener)
			{
				
			}
			
			@Override
			public void removeListener(TableRowViewListener listener)
			{
				
			}
			
			@Override
			public void dispose()
			{
				
			}
		};
		
		
		//The extended view also shows the parameters associated with each call
		if (extendedViewEnabled) {
			// The extended row view adds quality, performance, intensity, offset and slope, taken
			// from the call's parameters map.
			near = new TableRowView<Bean>() {
				@Override
				public int getColumnCount() {
					return 7;
				}
				
				@Override
				public boolean isEditable(Bean row, int col) {
					return false;
				}
				
				@Override
				public Class<?> getColumnClass(final int col) {
					// Used to determine what object class is returned
					// by getColumn
					switch (col)
					{
					case 0:
						return Double.class;
					case 1:
						return PosNegIndeterminate.class;
					default:
						return Double.class;
					}
				}
				
				@Override
				public String getColumnName(final int col) {
					switch (col)
					{
					case 0:
						return Messages.getString("QAnalysisViews.cq");
					case 1:
						return Messages.getString("QAnalysisViews.positive");
					case 2:
						return Messages.getString("QAnalysisViews.quality");
					case 3:
						return Messages.getString("QAnalysisViews.performance");
					case 4:
						return Messages.getString("QAnalysisViews.intensity");
					case 5:
						return Messages.getString("QAnalysisViews.offset");
					case 6:
						return Messages.getString("QAnalysisViews.slope");
					default:
						return null;
					}
				}
				
				@Override
				public Object getColumn(Bean row, int col) {
					// Either Cq, Positive, Indeterminate, or the parameters
					// from the parameters prop
					if (row == null)
					{
						return null;
					}
					if (!(row instanceof CQCall))
					{
						return null;
					}
					CQCall rowResults = (CQCall) row;
					switch (col)
					{
					case 0:
						return rowResults.cq().get();
					case 1:
						return new PosNegIndeterminate(rowResults.positive().get(), rowResults
								.indeterminate().get());
					case 2:
						// Quality is log10 of the linear fit ratio, so a ratio of 100 shows as 2.
						// The parameter must be present, because the value is unboxed for
						// Math.log10.
						return Math.log10((Double) rowResults.parameters().get().get("Linear fit ratio"));
					case 3:
						// The other parameters are shown as stored.
						return rowResults.parameters().get().get("Efficiency");
					case 4:
						return rowResults.parameters().get().get("Intensity");
					case 5:
						return rowResults.parameters().get().get("Offset");
					case 6:
						return rowResults.parameters().get().get("Slope");
					default:
						return null;
					}
				}
				
				@Override
				public void setColumn(Bean row, int col, Object value)
				{
					
				}
				
				@Override
				public void addListener(TableRowViewListener listener)
				{
					
				}
				
				@Override
				public void removeListener(TableRowViewListener listener)
				{
					
				}
				
				@Override
				public void dispose()
				{
					
				}
			};
						
		}
		
		
		ListTableModel<Position> wellColumnModel = PCRViewUtils
				.buildPositionModel(layout, CollectionSizeCalculation.prop(
						"wellCount", wellRef.value()));
		
		// The results use the calls-by-dye prop passed in; the other models are built from
		// analysisRef.
		MapListTableModelColumnOrder<Dye, Bean> results =
				new MapListTableModelColumnOrder<>(cqResultsPropIgnore, dyeList, near);
		
		// The index column
		BeanRowView<Well> indexColumnView = new BeanRowView<Well>(new Well());
		ListTableModel<Well> indexColumnModel =
				new ListTableModel<Well>(wellRef, indexColumnView, PCR
						.showIndexColumn(), Messages.getString("QAnalysisViews.index_symbol"), 1);
		// Target column
		Prop<CMap<Dye, TargetList>> targetsByDyeProp = (Prop<CMap<Dye, TargetList>>) PathPropBuilder
				.mapFromRef(Dye.class, TargetList.class, analysisRef).to(QAnalysis.toAnalysedTargetsByDye);
		TableRowViewDirect<PCRTarget> targetRowView = new TableRowViewDirect<PCRTarget>(
				PCRTarget.class, "");
		MapListTableModelColumnOrder<Dye, PCRTarget> targetModel = 
				new MapListTableModelColumnOrder<Dye, PCRTarget>(targetsByDyeProp, dyeList, targetRowView, true);
		
		// The type column
		Prop<CMap<Dye, TargetAssignmentList>> assignedTypeByDyeProp =
			(Prop<CMap<Dye, TargetAssignmentList>>) PathPropBuilder.mapFromRef(Dye.class,
					TargetAssignmentList.class, analysisRef).to(QAnalysis.toAssignmentsByDye);
		TableRowViewDirect<TAControl> typeRowView = new TableRowViewDirect<TAControl>(TAControl.class,
				Messages.getString("QAnalysisViews.type"));
		MapListTableModelColumnOrder<Dye, TAControl> typeModel = 
				new MapListTableModelColumnOrder<Dye, TAControl>(assignedTypeByDyeProp, dyeList, typeRowView);

		Prop<CMap<Dye, AQCallList>> aqResultsByDyeProp =
				(Prop<CMap<Dye, AQCallList>>) PathPropBuilder.mapFromRef(Dye.class,
						AQCallList.class, analysisRef).to(QAnalysis.toAQCallsByDye);
		BeanRowView aqResultsView = new BeanRowView<>(new AQCallDefault(0.0));
		MapListTableModelColumnOrder aqResultsModel = 
				new MapListTableModelColumnOrder<>(aqResultsByDyeProp,
						dyeList, aqResultsView, false);
		
		Reference<CList<AnalysisExclusion>> exclusionsListRef =
			PathPropBuilder.listFromRef(AnalysisExclusion.class, analysisRef)
							.via(QAnalysis.toQSettings()).via(QAnalysisSettings.toExclusions)
							.toRef(AnalysisExclusionList.toExclusions);
		BeanRowView<AnalysisExclusion> exclusionViewIgnore =
			new BeanRowView<AnalysisExclusion>(new AnalysisExclusionDefault());
		
		ListTableModel<AnalysisExclusion> exclusionModelIgnore =
			new ListTableModel<AnalysisExclusion>(exclusionsListRef, exclusionViewIgnore);
		
		List<TableModel> models = new ArrayList<TableModel>(7);
		models.add(exclusionModelIgnore);
		models.add(wellColumnModel);
		models.add(indexColumnModel);
		models.add(targetModel);
		models.add(typeModel);
		models.add(results);
		models.add(aqResultsModel);
		
		ColumnCompositeTableModel modelIgnore = new ColumnCompositeTableModel(models);
		
		MultiSelectionListTableView near2;
		if (extendedViewEnabled) {
			//use the extended column layout so additional parameters can be added
			near2 = new MultiSelectionListTableView(modelIgnore, selectedWellsProp, new ExtendedResultsByDyeColumnLayout(), true, true);
		}
		else {
			near2 = new MultiSelectionListTableView(modelIgnore, selectedWellsProp, new ResultsByDyeColumnLayout(), true, true);
		}
		
		SampleDataDefaultViewFactory.setRenderersForWells(near2);
		
		near2.setDefaultRenderer(TAControl.class, new IconAndHTMLCellRenderer(new TargetAssignmentRenderer()));
		near2.setDefaultRenderer(Dye.class, new DefaultTableCellRenderer());
		near2.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
		// Renderer for the combined positive cell, set in both modes.
		near2.setDefaultRenderer(PosNegIndeterminate.class, new IconAndHTMLCellRenderer(PosNegIndeterminateRenderer.instance));
		// Registered here, unlike the table from the static builder.
		views.add(near2);
		
		return near2;
	}
	
	public JView mainView()
	{
		// Built on the first call from the views list and main component set by the constructor,
		// and returned on every later call.
		if(mainView == null)
			mainView = new CompositeView<JComponent>(views, mainComponent, false);
	
		return mainView;
	}
	
	/**
	 * @return Reference to currently selected results
	 */
	public Reference<R> getSelectedResultsRef()
	{
		return selectedResultsRef;
	}
	
	/**
	 * @return Reference to currently selected dye settings
	 */
	public Reference<DS> getSelectedDyeSettingsRef()
	{
		return selectedTargetSettingsRef;
	}
	
	/**
	 * Returns a specific graph view from the left side
	 * @param key the key
	 * @return ScatterGraphView for the key or null if not found
	 */
	public ScatterGraphView<HierarchyID<Dye>> getLeftGraphView(String key) {
		// Keyed by panel name; for a parameter graph panel, this returns the quality-intensity
		// graph.
		return leftGraphView.get(key);
	}
	
	/**
	 * Returns a specific graph view from the right side
	 * @param key the key
	 * @return ScatterGraphView for the key or null if not found
	 */
	public ScatterGraphView<HierarchyID<Dye>> getRightGraphView(String key) {
		// Keyed by panel name, like the left-side getter.
		return rightGraphView.get(key);
	}
}
