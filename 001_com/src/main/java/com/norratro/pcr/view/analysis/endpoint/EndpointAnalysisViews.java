/*
 * Builds the Swing views for one endpoint analysis from a single model reference. The parts are a
 * composite table of positions, wells, calls, exclusions and responses; plate patterns of samples
 * and of calls; a problems list with a summary; and a scatter graph of call curves with draggable
 * thresholds. Each part reaches its data through path properties off the same model reference, and
 * they all share one well-selection property. The constructor builds every part eagerly, while
 * getMainView arranges them lazily into card and split panes inside a composite view over every
 * collected view. EndpointSeriesCalculation turns calls into scatter series, and
 * EndpointColumnLayout fixes the table's column order and sizes.
 */
package com.norratro.pcr.view.analysis.endpoint;

import com.norratro.gutter.ScrollingItemTracker;
import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.Position;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusion;
import com.norratro.pcr.analysis.AnalysisExclusionDefault;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.endpoint.EndpointCall;
import com.norratro.pcr.analysis.endpoint.EndpointResponse;
import com.norratro.pcr.analysis.endpoint.SampleEndpointCall;
import com.norratro.pcr.analysis.endpoint.impl.EndpointAnalysis;
import com.norratro.pcr.analysis.endpoint.impl.EndpointAnalysisSettings;
import com.norratro.pcr.analysis.endpoint.impl.EndpointCallDefault;
import com.norratro.pcr.analysis.endpoint.impl.EndpointResponseDefault;
import com.norratro.pcr.analysis.endpoint.impl.SampleEndpointCallDefault;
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
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.Well;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.generic.axis.Axis;
import org.tornetro.graph.generic.axis.AxisLimitState;
import org.tornetro.graph.axis.AxisStyler;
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
import org.tornetro.graph.threshold.impl.AngleThresholdDefault;
import org.tornetro.graph.threshold.impl.AngleThresholdMover;
import org.tornetro.graph.threshold.impl.RadiusThresholdDefault;
import org.tornetro.graph.threshold.impl.RadiusThresholdMover;
import org.tornetro.graph.view.PointStamp;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropEnforcedSelection;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.util.Pair;
import org.tornetro.util.PropUtils;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.problem.impl.ProblemRenderer;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.ColoredBackgroundCellRenderer;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.ListTableView;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.TableRowViewDirect;
import org.tornetro.vector.Vec;

/**
 * Views for an {@link EndpointAnalysis}
 *
 */
public class EndpointAnalysisViews  {
    
    /**
     * Returns one consolidated view of {@link EndpointAnalysis}
     */
    public static JView makeView(Reference<? extends EndpointAnalysis> model) {
        // The instance is discarded after its main view is taken, so callers of this factory
        // cannot reach the separate table, graph or problem views; construct the class directly
        // when those are needed.
        EndpointAnalysisViews x = new EndpointAnalysisViews(model);
        return x.getMainView();
    }
    
    /**
     * Panel wrapping the scatter graph view; it is built in the constructor and later placed as
     * the first card of the graph/problems card view in buildMainView.
     */
    private JPanel graphComponent;
    /**
     * Card component switching between the results table, samples on the plate and results on the
     * plate; it is the lower part of the main view and is also returned by getCallComponent.
     */
    private JComponent sampleDisplay;
    /**
     * The different views we create, apart from {@link #mainView}, which is made
     * by composing these views
     */
    private List<View> views;
    
    /**
     * Main consolidated view 
     */
    private JView mainView;
    /**
     * Model we reference
     */
    private final Reference<? extends EndpointAnalysis> model;
    
    
    /**
     * Table view of raw call values 
     */
    private MultiSelectionListTableView callView;
    
    /**
     * Graph of the endpoint calls 
     */
    private ScatterGraphView graphView;
    
    /**
     * Pairs the graph settings with the series calculation; zoom, selection, saving, the threshold
     * mover and tooltips are all attached through this one source.
     */
    private ScatterGraphDataSource graphReference;
    
    /**
     * View of problems raised by the analysis 
     */
    private ListTableView<Problem> problemsView;
    
    /**
     * Summary of problems raised by the analysis 
     */
    private JView problemsSummaryView;
    
    /**
     * @param model We create views of this
     */
    public EndpointAnalysisViews(Reference<? extends EndpointAnalysis> model) {
        
        // Kept because buildMainView resolves the settings and target properties from the model
        // only when the main view is first requested.
        this.model = model;
        
        // Collects every child view in creation order so the final CompositeView can manage them
        // together; any new view must be added here to be included.
        views = new LinkedList<View>();
        
        // Resolves the plate layout by following the analysis to its experiment, then its run; the
        // plate patterns and position names both use it.
        Reference<Layout> layout = 
            PathPropBuilder.fromRef(Layout.class, model).via(EndpointAnalysis.toExperiment).via(Experiment.toRun).toRef(Run.toLayout);
        // Well count from the run's device summary; together with the layout it turns a well index
        // into a position name for the table and the graph tooltips.
        Prop<Integer> numWells = 
            PathPropBuilder.fromRef(Integer.class, model).via(EndpointAnalysis.toExperiment).via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);
        // Exclusions live inside the endpoint settings; the same list feeds the exclusion table
        // columns and both exclude/unexclude buttons.
        Reference<CList<AnalysisExclusion>> exclusionsRef =
            PathPropBuilder.listFromRef(AnalysisExclusion.class, model).via(EndpointAnalysis.toEndpointSettings).via(EndpointAnalysisSettings.toExclusions).toRef(AnalysisExclusionList.toExclusions);
        // Calls are held per well, and later code treats a call's position in this list as its
        // well index when building graph points and tooltips.
        Reference<CList<SampleEndpointCall>> callsRef =
            PathPropBuilder.listFromRef(SampleEndpointCall.class, model).toRef(EndpointAnalysis.toCallsByWell);
        Reference<CList<EndpointResponse>> responsesRef =
            PathPropBuilder.listFromRef(EndpointResponse.class, model).toRef(EndpointAnalysis.toResponsesByWell);
        // The experiment's wells, used as the item list for the selection, the scroll tracker and
        // the samples plate pattern.
        Reference<CList<Well>> wells = 
            PathPropBuilder.listFromRef(Well.class, model).via(EndpointAnalysis.toExperiment).via(Experiment.toSampleData).toRef(SampleData.toWells);
        
        // Selection is a set of well indices enforced against the wells list, starting from the
        // application's default analysis selection; the table, tracker, exclusion buttons, both
        // plate patterns and the graph settings all share it.
        SetProp<Integer> wellSelection = 
            SetPropEnforcedSelection.create("wellIndices", wells.value(), PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
        // Puts the marker string into the selection property's feature metadata, separating it
        // from the analysis data; its effect lies with whatever reads those features.
        wellSelection.get().features().putMetadata("Do not undo");
        
/*
 * Main table 
 */
        Prop<CList<Well>> wellsProp = 
            Props.listFromRef(Well.class, model).via(EndpointAnalysis.toExperiment).via(Experiment.toSampleData).to(SampleData.toWells);
        
        // A throwaway Well serves as a template: its note property is the single bean property
        // that becomes a column, hence the list capacity of one.
        List<Prop<?>> wellNotes = new ArrayList<Prop<?>>(1);
        Well tmpWell = new Well();
        wellNotes.add(tmpWell.note());
        // The well row view is built from the template and the chosen note property, so the well
        // part of the table shows only notes beside its index column.
        BeanRowView<Well> wellRowView = BeanRowView.create(tmpWell, wellNotes, true);
        ListTableModel<Well> tableWellModel = 
            new ListTableModel<Well>(wellsProp, wellRowView, true, "#", 1);
        
        /* Build model so table displays position as single row/column pair */
        ListTableModel<Position> tablePositionModel = PCRViewUtils.buildPositionModel(layout, numWells);
        
        /* Build model for display of calls */
        BeanRowView<SampleEndpointCall> callRowView = 
            new BeanRowView<SampleEndpointCall>(new SampleEndpointCallDefault(new Sample(), new EndpointCallDefault(false, false, 0.0, 0.0)));
        // The template call, with a blank sample and an EndpointCallDefault of false, false, 0.0,
        // 0.0, tells the row view which property types the call columns have.
        ListTableModel<SampleEndpointCall> callTableModel = 
            new ListTableModel<SampleEndpointCall>(callsRef, callRowView);
        
        /* Build model for display of responses */
        BeanRowView<EndpointResponse> responseRowView =
            new BeanRowView<EndpointResponse>(new EndpointResponseDefault(0.0, 0.0));
        // Responses use the same template approach, with a zeroed EndpointResponseDefault standing
        // in for real rows.
        ListTableModel<EndpointResponse> responseTableModel =
            new ListTableModel<EndpointResponse>(responsesRef, responseRowView);
        
        /* Build model for display of exclusions */
        BeanRowView<AnalysisExclusion> exclusionRowView =
            new BeanRowView<AnalysisExclusion>(new AnalysisExclusionDefault());
        // A default exclusion instance supplies the column structure for the exclusion columns.
        ListTableModel<AnalysisExclusion> exclusionTableModel =
            new ListTableModel<AnalysisExclusion>(exclusionsRef, exclusionRowView);
        
        /* Combine the model and provide the actual view */
        List<TableModel> tableComponents = new LinkedList<TableModel>();
        // The order in which models are added sets the global column indices that
        // EndpointColumnLayout refers to by number, so reordering or inserting a model shifts
        // every column it configures.
        tableComponents.add(tablePositionModel);
        tableComponents.add(tableWellModel);
        tableComponents.add(callTableModel); 
        tableComponents.add(exclusionTableModel);
        tableComponents.add(responseTableModel);
        // Places the five models side by side as one table, with each model contributing its
        // columns in turn.
        ColumnCompositeTableModel tableModel =
            new ColumnCompositeTableModel(tableComponents);
        // Multi-selection in the table is bound to the shared well selection, and the custom
        // layout assigns widths and editors by column index.
        callView = new MultiSelectionListTableView(tableModel, wellSelection, new EndpointColumnLayout());
        
        // Position cells get a plain renderer rather than any type-specific renderer.
        callView.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
        views.add(callView);
        
        // Sample cells use a coloured-background renderer with no colour function.
        ColoredBackgroundCellRenderer sampleRenderer = new ColoredBackgroundCellRenderer();
        callView.setDefaultRenderer(Sample.class, sampleRenderer);
        
        // Call cells are coloured by the same rule EndpointCallStamp uses on the plate; any other
        // value yields null and receives no colour from this function.
        ColoredBackgroundCellRenderer callRenderer = new ColoredBackgroundCellRenderer(
            new Transformer<Object, Color> () {
                @Override
                public Color transform(Object value) {
                    if (value instanceof EndpointCall) {
                        return EndpointCallStamp.chooseColor((EndpointCall) value);   
                    } else {
                        return null;
                    }
                }
            }
        );
        // Registered by type, so this renderer applies to every column whose class is
        // EndpointCall.
        callView.setDefaultRenderer(EndpointCall.class, callRenderer);
        
        // Scroll
        JScrollPane callTablePane = new JScrollPane(callView.getComponent());
        
        // Export
        PCR.ExportButton exportButton = PCR.exportButtonAndCopyKeysFor(callView.getComponent());
        
        // Tracker
        ScrollingItemTracker<Well> tracker = new ScrollingItemTracker<Well>(wells, wellSelection, callTablePane, callView.getComponent().getRowSorter());
        // The tracker takes the scroll pane and the row sorter so it can map selected wells to
        // sorted, visible rows; it is listed among the views so the composite manages it.
        views.add(tracker);
        
        // Exclude
        JButton exclude = PCR.exclusionBySelectionButton(wellSelection, exclusionsRef.value(), true);
        // The final flag chooses between excluding and unexcluding; both buttons act on the
        // currently selected wells and edit the same exclusion list.
        JButton unexclude = PCR.exclusionBySelectionButton(wellSelection, exclusionsRef.value(), false);
        
        // Layout other components either side of the main table
        JPanel tablePanel = PCRViewUtils.buildTableTrackerExport(callTablePane, tracker.getComponent(), exclude, unexclude, exportButton);
        
/*
 * Samples on plate 
 */
        // Pattern drawn on plate
        Pattern<Well> samplePattern = 
            new Pattern<Well>(layout, WellStamp.get(), wells, wellSelection);
        // Hovering over a well on the plate shows a tooltip for it.
        samplePattern.enableTooltips();
        
        // The plate pattern sits at the west, with the target key filling the remaining space
        // beside it.
        JPanel samplesAsPlatePanel = new JPanel(new BorderLayout());
        samplesAsPlatePanel.add(samplePattern.getComponent(), BorderLayout.WEST);
        samplesAsPlatePanel.add(WellStamp.makeTargetKey(), BorderLayout.CENTER);
        // Added to the views so its selection binding is managed together with the other views.
        views.add(samplePattern);
        
/*
 * Results on plate
 */
        Pattern<SampleEndpointCall> callPattern = 
            new Pattern<SampleEndpointCall>(layout, new SampleEndpointCallStamp(), callsRef, wellSelection);
        // Results on the plate use the same layout and selection as the samples plate, but the
        // items are calls drawn with the call stamp.
        callPattern.enableTooltips();
        
        JPanel callsAsPlatePanel = new JPanel(new BorderLayout());
        callsAsPlatePanel.add(callPattern.getComponent(), BorderLayout.WEST);
        // The key from SampleEndpointCallStamp explains the call colours shown on this plate.
        callsAsPlatePanel.add(SampleEndpointCallStamp.makeKey(), BorderLayout.CENTER);
        views.add(callPattern);
        
/*
 * Combined view 
 */
        List<CardComponent> samplePlateComponents = new ArrayList<CardComponent>();
        // The list order is the order of the cards, so the results table comes first.
        samplePlateComponents.add(new CardComponent(tablePanel, "Results as Table"));
        samplePlateComponents.add(new CardComponent(samplesAsPlatePanel, "Samples as Plate"));
        samplePlateComponents.add(new CardComponent(callsAsPlatePanel, "Results as Plate"));
        // One card component holds all three presentations; it is stored as the lower region used
        // by buildMainView and getCallComponent.
        CardsBuilderComponent samplePlateView = CardsBuilder.build(samplePlateComponents);
        sampleDisplay = samplePlateView;
        
/*
 * Problem view
 */
        
        // Table model of the problems
        Reference<CList<Problem>> problemsRef =
            PathPropBuilder.listFromRef(Problem.class, model).toRef(Analysis.toProblems);
        // Each row shows the Problem object itself in a single column titled "Problem".
        TableRowViewDirect<Problem> problemRowView =
            new TableRowViewDirect<Problem>(Problem.class, "Problem");
        problemsView = new ListTableView<Problem>(problemsRef, problemRowView);
        // Problems are drawn with an icon and HTML text, using the shared problem renderer.
        problemsView.setDefaultRenderer(Problem.class, 
            new IconAndHTMLCellRenderer(ProblemRenderer.get()));
        // The header is removed, and a row height of 48 pixels leaves room for multi-line HTML
        // text beside the icon.
        problemsView.removeHeader();
        problemsView.setRowHeight(48);
        
        views.add(problemsView);
        
        // Summary of problems
        problemsSummaryView = ProblemsSummaryViewFactory.makeView(problemsRef.value());
        // The summary is built from the same problems list and is used later as the tab label of
        // the problems card.
        views.add(problemsSummaryView);
        
/*
 * Scatter graph
 */
        // Make graph of results
        EndpointSeriesCalculation series = 
            new EndpointSeriesCalculation(callsRef.value());
        // Settings are created on the shared well selection, so graph points use the same indices
        // as the table and plates.
        GraphSettings draw = new GraphSettings(wellSelection);
        // Turns on the high-quality drawing flag and sets the standard message the graph shows
        // when there is no data.
        draw.quality().set(true);
        draw.nullData().set(PCR.standardAnalysisEmptyDataMessage());
        ((AxisStyler) draw.xStyle().get()).axisTitle().set(PropUtils.localisedName(EndpointAnalysisSettings.class, "target1"));
        ((AxisStyler) draw.yStyle().get()).axisTitle().set(PropUtils.localisedName(EndpointAnalysisSettings.class, "target2"));
        // Force standard axes, with padding
        ((Axis) draw.xAxis().get()).setRequiredLimits(0.0, 0.0);
        ((Axis) draw.xAxis().get()).useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
        ((Axis) draw.xAxis().get()).setPadding(0.05);
        ((Axis) draw.yAxis().get()).setRequiredLimits(0.0, 0.0);
        ((Axis) draw.yAxis().get()).useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
        ((Axis) draw.yAxis().get()).setPadding(0.05);
        // Combines the settings with the series calculation, which lists the calls property as its
        // source.
        graphReference = new ScatterGraphDataSourceDefault(draw, series);
        // The graph view is created from the data source; the constructor flag is passed as true.
        graphView = new ScatterGraphView(graphReference, true);
        
        // Zoom interaction attaches to both the source and the view.
        ScatterGraphActions.enableZoom(graphReference, graphView);
        
        // Provide ability to save the graph
        PCR.enableSave(graphReference, graphView);
        
        // Render tooltips for well/call
        Transformer<ScatterData, Pair<Integer, SampleEndpointCall>> tip =
            new Transformer<ScatterData, Pair<Integer, SampleEndpointCall>>(){
            // Maps a plotted point to its id and the call at that position in the current calls
            // list; the call stays null if the list is missing.
            @Override
            public Pair<Integer, SampleEndpointCall> transform(ScatterData input) {
                // The list is read at hover time rather than captured, so tooltips follow later
                // changes to the calls.
                CList<SampleEndpointCall> calls = callsRef.value().get();
                SampleEndpointCall call = null;
                if (calls != null) {
                    // Works because EndpointSeriesCalculation.calculate assigns each point the
                    // list position of its call as the id.
                    call = calls.get(input.id());
                }
                return new Pair<Integer, SampleEndpointCall>(input.id(), call);
            }
        };
        // One header for each of the three cells the cell transformer returns per row.
        List<String> headers = Arrays.asList(new String[]{"Position", "Sample", "Call"});
        Transformer<Pair<Integer, SampleEndpointCall>, Iterable<Object>> cells = new Transformer<Pair<Integer, SampleEndpointCall>, Iterable<Object>>() {
            @Override
            public Iterable<Object> transform(Pair<Integer, SampleEndpointCall> input) {
                // Always returns three cells in header order, so the tooltip table stays aligned.
                List<Object> ret = new ArrayList<Object>();
                // Position name from the point id, the current layout and the well count; for
                // example, id 0 names the first position of the layout.
                ret.add(PCR.positionName(input.a(), layout.value(), numWells));
                SampleEndpointCall call = input.b();
                // Without a call, blank strings fill the sample and call cells rather than leaving
                // them out.
                if (call == null) {
                    ret.add("");
                    ret.add("");
                } else {
                    ret.add(call.sample().get());
                    ret.add(call.call().get());
                }
                return ret;
            }
        };
        // Added to the views so the composite manages the graph.
        views.add(graphView);
        
        graphComponent = new JPanel(new BorderLayout());
        // With BorderLayout, the graph added without a constraint fills the centre of the panel.
        graphComponent.add(graphView.getComponent());
        
        // Add threshold to graph
        Reference<CList<Object>> thresholds = 
            PathPropBuilder.listFromRef(Object.class, model).via(EndpointAnalysis.toEndpointSettings).toRef(EndpointAnalysisSettings.toThresholds);
        // Threshold selection holds a list, a selection and a value over the settings' thresholds;
        // the mover edits whichever threshold is selected.
        ListAndSelectionAndValueReferenceDefault<Object> thresholdSelection =
            new ListAndSelectionAndValueReferenceDefault<Object>(Object.class, thresholds.value());

        // Graph interaction
        ScatterGraphActions.enableSelect(graphReference, graphView);

        // The mover editor is registered under the interaction name "threshold", the same name
        // used for the active mode and the graph button.
        MoverEditor thresholdMover = new MoverEditor(graphReference.settings(), thresholdSelection, "threshold");
        
        // Support dragging the threshold in the graph 
        RadiusThresholdMover moverRadius = new RadiusThresholdMover(false);
        // Movers are chosen by threshold class: radius thresholds use RadiusThresholdMover,
        // constructed with false.
        thresholdMover.setMover(RadiusThresholdDefault.class, moverRadius);
        AngleThresholdMover moverAngle = new AngleThresholdMover();
        // Angle thresholds use AngleThresholdMover, so both threshold kinds in the settings can be
        // dragged.
        thresholdMover.setMover(AngleThresholdDefault.class, moverAngle);
        // The editor is added as both parts of the "threshold" interaction.
        graphView.add("threshold", thresholdMover, thresholdMover);
        
        // By default, allow zoom rather than threshold movement
        graphReference.settings().get().active().set("threshold");
        // The second set overwrites the first, so the graph starts in zoom mode rather than
        // threshold movement.
        graphReference.settings().get().active().set("zoom");
        
        // Add threshold button on graph
        if (PCR.settings().canEditAnalysisSettings()) {
            // The button, which sets thresholds, is only added when the current settings allow
            // editing analysis settings.
            ButtonHandler thresholdHandler = new ButtonHandler(5);
            ButtonOverlay thresholdButton = new ButtonOverlay(thresholdHandler, PCRIcons.getImage(IconFactory.IconSize.SMALL, "pcr", "edit-endpoint-threshold"));
            // Registered under "threshold", the same name as the mover editor.
            graphView.addButton("threshold", thresholdHandler, thresholdButton);
        }
        
        // Tooltips
        TextRenderer<Pair<Integer, SampleEndpointCall>> textRenderer =
            TooltipHelp.renderer(headers, cells);
        // The tooltip chain turns a point into an id/call pair, then the pair into header and cell
        // text.
        TextRenderer<ScatterData> rendererConverted =
            TooltipHelp.transform(tip, textRenderer);
        // The tooltip renderer also takes the graph settings it was built with.
        ScatterGraphTooltipRenderer tooltipRenderer = new ScatterGraphTooltipRenderer(rendererConverted, draw);
        ScatterGraphActions.enableTooltips(graphView, graphReference, tooltipRenderer);
        
    }

    /**
     * @return The view of problems found in this analysis
     */
    public JView getProblemsView() {
        // All of these getters return objects built in the constructor, so they are ready as soon
        // as construction finishes.
        return problemsView;
    }
    
    /**
     * @return The view of the table of calls
     */
    public MultiSelectionListTableView getCallView() {
        return callView;
    }
    
    /**
     * @return The view of the graph of endpoint calls
     */
    public ScatterGraphView getGraphView() {
        return graphView;
    }
    
    /**
     * @return The reference object we generate graphs from
     */
    public ScatterGraphDataSource getGraphReference() {
        return graphReference;
    }
    
    /**
     * @return Consolidated view of all the views of this analysis
     */
    public JView getMainView() {
        // Built on first request only; later calls return the same composite view.
        if (mainView == null) buildMainView();
        return mainView;
    }
    
    /**
     * @return The view of the graph
     */
    public JComponent getGraphComponent() {
        // Returns the same panel that buildMainView places in a card, and a Swing component can
        // have only one parent at a time.
        return graphComponent;
    }
    
    /**
     * @return The view of calls on samples on a plate
     */
    public JComponent getCallComponent() {
        // The same component is the lower region of the main view, so showing it elsewhere moves
        // it out of that view.
        return sampleDisplay;
    }
    
    /**
     * Build the main consolidated view
     */
    private void buildMainView() {
        // Settings
        JView settingsView = 
            EndPointAnalysisSettingsViewFactory.makeView(
                PathPropBuilder.fromRef(EndpointAnalysisSettings.class, model).toRef(EndpointAnalysis.toEndpointSettings),
                Props.listFromRef(PCRTarget.class, model).via(EndpointAnalysis.toExperiment).via(Experiment.toSampleData).to(SampleData.toTargets));
        // The settings view is created here rather than in the constructor, and it joins the views
        // list before the composite is built.
        views.add(settingsView);
        
        // Problems
        JScrollPane problemsScroll = new JScrollPane(problemsView.getComponent());
        // A tiny preferred size keeps the problem table from pushing its own size onto the
        // surrounding card and split layout.
        problemsScroll.setPreferredSize(new Dimension(10,10));
        
        // put the graph and the problems with their summary into one card view 
        List<CardComponent> problemVienwsComponent = new ArrayList<CardComponent>();
        // The graph is the first card, with a plain text label.
        problemVienwsComponent.add(new CardComponent(graphComponent, "Endpoint Graph"));
        // The problems card uses the summary component as its label rather than a string.
        problemVienwsComponent.add(new CardComponent(problemsScroll, problemsSummaryView.getComponent()));
        // Graph and problems share one card area, which is the upper right region in the editable
        // layout.
        CardsBuilderComponent problemsAndSummary = CardsBuilder.build(problemVienwsComponent);
                
        FormLayout layout = new FormLayout(
                "fill:440px:grow, 7dlu, fill:440px:grow",
                "fill:210px:grow, 7dlu, fill:270px:grow");
        DefaultFormBuilder formBuilder = new DefaultFormBuilder(layout);
        CellConstraints cc = new CellConstraints();
        
        formBuilder.add(settingsView.getComponent(), 
                cc.xy(1, 1));
        
        formBuilder.add(problemsAndSummary, 
                cc.xy(3, 1));
        
        formBuilder.add(sampleDisplay,
                cc.xyw(1, 3, 3));
        
        JSplitPane panes;
        // Users allowed to edit settings get three panes, including the settings view; otherwise
        // only the graph/problems cards and the sample display are shown, split at 0.4.
        if (PCR.settings().canEditAnalysisSettings()) {
            panes = ViewUtils.make3Panes(settingsView.getComponent(), 
                                              problemsAndSummary, 
                                              sampleDisplay, 
                                              PCR.splitPanesEnabled(),
                                              0.4, 0.4);
        } else {
            panes = ViewUtils.make2Panes(problemsAndSummary,
                                              sampleDisplay, 
                                              PCR.splitPanesEnabled(),
                                              0.4);
        }
       
        // The composite wraps every collected view, including the settings view, around the
        // split-pane component; its final flag is false.
        mainView = new CompositeView<Object>(views, panes, false);
    }
    
    /**
     * Calculate the series of points for a scatter graph from 
     * {@link SampleEndpointCall}s
     * 
     */
    class EndpointSeriesCalculation implements Calculation<List<ScatterData>> {

        /**
         * Set of relevant {@link Changeable}s 
         */
        private Set<Changeable> sources;
        
        /**
         * {@link Prop} for accessing sample calls 
         */
        private final Prop<CList<SampleEndpointCall>> callsProp;
        
        // Stamps to plot results
        final int pointSize = 2;
        
        /**
         * Homozygous calls for first target
         */
        private final PointStamp homo1 = new PointStamp() {
            // With pointSize 2, center is -2 and size is 4, so the left half is filled (2 by 4 at
            // -2,-2) inside a 4 by 4 outline.
            public void paint(Graphics2D source, Integer id, int index) {
                int center = -pointSize;
                int size = pointSize * 2;
                source.fillRect(center, center, size / 2, size);
                source.drawRect(center, center, size, size);
            }
        };
        
        /**
         * Homozygous calls for second target
         */
        private final PointStamp homo2 = new PointStamp() {
            public void paint(Graphics2D source, Integer id, int index) {
                int center = -pointSize;
                int size = pointSize * 2;
                // The fill starts at -2 + 2 + 1 = 1 with width 2, marking the right half inside
                // the same 4 by 4 outline.
                source.fillRect(center + size / 2 + 1, center, size / 2, size);
                source.drawRect(center, center, size, size);
            }
        };
        private final PointStamp hetero = new PointStamp() {
            public void paint(Graphics2D source, Integer id, int index) {
                int center = -pointSize;
                int size = pointSize * 2;
                // Fully filled square: both targets were called.
                source.fillRect(center, center, size, size);
                source.drawRect(center, center, size, size);
                
            }
        };
        private final PointStamp blank = new PointStamp() {
            public void paint(Graphics2D source, Integer id, int index) {
                int center = -pointSize;
                int size = pointSize * 2;
                // Outline only: neither target was called.
                source.drawRect(center, center, size, size);
            }
        };
        /**
         * Indexed as [call1][call2]: false/false gives blank, false/true gives homo2, true/false
         * gives homo1 and true/true gives hetero.
         */
        private final PointStamp[][] stamps = new PointStamp[][]{{blank, homo2},{homo1, hetero}};
        
        /**
         * @param calls Get {@link SampleEndpointCall}s whose points we want to
         * graph  
         */
        public EndpointSeriesCalculation(Prop<CList<SampleEndpointCall>> calls) {
            // The only declared source is the calls property, held in an identity set so that
            // equality overrides cannot merge entries.
            this.callsProp = calls;
            Set<Changeable> set = new IdentityHashSet<Changeable>();
            set.add(calls);
            // Wrapped as unmodifiable so callers of getSources cannot alter the dependency set.
            this.sources = Collections.unmodifiableSet(set);
        }
        
        @Override
        public Set<? extends Changeable> getSources() {
            return sources;
        }
        
        

        @Override
        public List<ScatterData> calculate() {
            // Returns an empty list when there are no calls, so the graph's empty-data message can
            // show.
            CList<SampleEndpointCall> calls = callsProp.get();
            List<ScatterData> ret = new LinkedList<ScatterData>();            
            if (calls != null) {
                int index = 0;
                // index advances for every entry, even one that is null or incomplete, so ids stay
                // equal to list positions; for example, calls [A, null, C] give points with ids 0
                // and 2.
                for (SampleEndpointCall call : calls) {
                    if (call != null) {
                        Sample s = call.sample().get();
                        EndpointCall c = call.call().get();
                        // Entries lacking a sample or a call produce no point but still use up an
                        // index.
                        if (s != null && c != null) {
                            // The curve is copied into a new list, so the series does not share
                            // the call's own list.
                            List<Vec> points = new LinkedList<Vec>(c.curve().get());
                            // The two call flags pick the stamp; call1 true with call2 false, for
                            // example, picks the half-filled homo1 square.
                            PointStamp stamp = stamps[c.call1().get() ? 1 : 0][c.call2().get() ? 1 : 0];
                            // The point colour comes from the sample, and the shape from the call
                            // stamp.
                            ret.add(ScatterDataDefault.points(index, points, s.color().get(), stamp));
                        }
                    }
                    index++;
                }
            }
            
            return ret;
        }
        
    }
    
    /**
     * Configures table columns by their global index in the composite model.
     */
    private static class EndpointColumnLayout implements ColumnLayout {

        @Override
        public Iterable<ColumnInfo> layout(TableModel model) {
            List<ColumnInfo> ret = new LinkedList<ColumnInfo>();
            
            // Entries appear in display order; model column 5 is listed before columns 3 and 4, so
            // it is shown earlier than its model position.
            ret.add(new ColumnInfoDefault(0, 60, 60, 60));
            ret.add(new ColumnInfoDefault(1, 40, 40, 60));
            // Column 2 gets a text-area editor titled "Edit Well Notes" and a note renderer,
            // matching the single well note property.
            ret.add(new ColumnInfoDefault(2, 45, new TextAreaCellEditor("Edit Well Notes"), new IconAndHTMLCellRenderer(NotableRenderer.get(false))));
            ret.add(new ColumnInfoDefault(5, 40, 40, 40));
            ret.add(new ColumnInfoDefault(3, 150, 0, 10000));
            ret.add(new ColumnInfoDefault(4, 150, 0, 600));
            ret.add(new ColumnInfoDefault(6, 60, 0, 400));
            ret.add(new ColumnInfoDefault(7, 60, 0, 400));
            return ret;
            
        }
        
    }
}
