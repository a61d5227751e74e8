/*
 * Builds the Swing views for an automatic endpoint analysis: a scatter graph of per-well call
 * curves with editable thresholds, a per-well results table, a plate pattern of sector stamps,
 * problem lists and a settings panel. Every view reads the analysis through property paths that
 * start from one Reference, so the views follow the analysis as it changes. The constructor
 * creates one well-index selection and passes it to the table, row tracker, plate pattern, key and
 * graph, so wells selected in one view are selected in all of them. The graph's active mode drives
 * a task that shows the settings view's threshold card and turns off default thresholds when
 * threshold editing begins. The main view is laid out lazily, on first request, from the parts the
 * constructor built.
 */
package com.norratro.pcr.view.analysis.endpointauto;

import com.norratro.gutter.ScrollingItemTracker;
import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.Position;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusion;
import com.norratro.pcr.analysis.AnalysisExclusionDefault;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.endpointauto.EndpointCallAuto;
import com.norratro.pcr.analysis.endpointauto.EndpointResponseAuto;
import com.norratro.pcr.analysis.endpointauto.SampleEndpointCallAuto;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointAnalysisAuto;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointAnalysisSettingsAuto;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointCallDefaultAuto;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointResponseDefaultAuto;
import com.norratro.pcr.analysis.endpointauto.impl.SampleEndpointCallDefaultAuto;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.analysis.ProblemsSummaryViewFactory;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.wells.SectorStamp;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.Well;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.Icon;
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
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.Value;
import org.tornetro.graph.generic.axis.AxisLimitState;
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
import org.tornetro.graph.threshold.impl.RadiusThresholdDefault;
import org.tornetro.graph.view.PointStamp;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropEnforcedSelection;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.BuildTask;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ColorSwatchIcon;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.impl.TextAreaCellEditor;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Pair;
import org.tornetro.vector.Vec;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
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

/**
 * Views for {@link EndpointAnalysisAuto}
 */
public class EndpointAnalysisViewsAuto
{

    /**
     * Name of the threshold editing mode of the graph
     */
    private static final String thresholdKey = "threshold";

    /**
     * @param analysis to use
     * @return view of the analysis
     */
    public static JView makeView(Reference<? extends EndpointAnalysisAuto> analysis)
    {
        // The constructor builds every part, and getMainView then lays them out into the main view
        // on this first call.
        EndpointAnalysisViewsAuto views = new EndpointAnalysisViewsAuto(analysis);
        return views.getMainView();
    }

    /**
     * A view of the data from the experiment
     * 
     * @param analysis analysis with the calls to display
     * @param selectedWells a set of selected well indexes, or null to create one
     * @return view of the experiment data
     */
    public static ScatterGraphView makeGraphView(
        Reference<? extends EndpointAnalysisAuto> analysis,
        SetProp<Integer> selectedWells)
    {
        // Create selection if needed
        if(selectedWells == null)
        {
            // Without a shared selection, a private one is made over the experiment's wells,
            // starting from PCR's default analysis selection. The cast is needed because create
            // returns a wider type than SetProp<Integer>.
            selectedWells =
                (SetProp<Integer>) SetPropEnforcedSelection.create("wellIndices", PathPropBuilder
                    .listFromRef(Well.class, analysis).via(EndpointAnalysisAuto.toExperiment).via(
                        Experiment.toSampleData).toRef(SampleData.toWells).value(),
                    PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
            // The metadata keeps selection changes out of the undo history, as the constructor
            // does for its shared selection.
            selectedWells.get().features().putMetadata("Do not undo");
        }

        // Lookup layout
        final Reference<Layout> layoutReference =
            PathPropBuilder.fromRef(Layout.class, analysis).via(EndpointAnalysisAuto.toExperiment)
                .via(Experiment.toRun).toRef(Run.toLayout);

        // Get well count
        final Prop<Integer> wellCountProp =
            PathPropBuilder.fromRef(Integer.class, analysis).via(EndpointAnalysisAuto.toExperiment)
                .via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);

        // Calls by well
        final Reference<CList<SampleEndpointCallAuto>> callsByWellRef =
            PathPropBuilder.listFromRef(SampleEndpointCallAuto.class, analysis).toRef(
                EndpointAnalysisAuto.toCallsByWell);

        // Get variables for calculation of series
        final Prop<Boolean> scaleXProp =
            PathPropBuilder.fromRef(Boolean.class, analysis).to(EndpointAnalysisAuto.toScaleX);
        // scaleX, scaleFactor and useDefault are handed to EndpointSeriesCalculation, which
        // reports them among its sources alongside the calls list.
        final Prop<Double> scaleFactorProp =
            PathPropBuilder.fromRef(Double.class, analysis).to(EndpointAnalysisAuto.toScaleFactor);
        final Prop<Boolean> useDefaultProp =
            PathPropBuilder.fromRef(Boolean.class, analysis).via(
                EndpointAnalysisAuto.toEndpointSettings).to(
                EndpointAnalysisSettingsAuto.toUseDefaultThresholds);

        // Series to display on the graph
        final Calculation<List<ScatterData>> calculation =
            new EndpointSeriesCalculation(callsByWellRef.value(), scaleXProp, scaleFactorProp,
                useDefaultProp);

        // Create graph settings
        GraphSettings settings = new GraphSettings(selectedWells);
        settings.quality().set(true);
        settings.nullData().set(PCR.standardAnalysisEmptyDataMessage());
        // The axes are titled with the localised names of the settings' target1 and target2
        // properties.
        settings.xStyle().get().axisTitle().set(
            PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "target1"));
        settings.yStyle().get().axisTitle().set(
            PropUtils.localisedName(EndpointAnalysisSettingsAuto.class, "target2"));

        // Auto zoom with a little padding
        settings.xAxis().get().setRequiredLimits(0, 0);
        // The required limits of 0 to 0 apply only in auto-zoom mode, and both axes get the same
        // 0.05 padding around the data.
        settings.xAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
        settings.xAxis().get().setPadding(0.05);
        settings.yAxis().get().setRequiredLimits(0, 0);
        settings.yAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
        settings.yAxis().get().setPadding(0.05);

        // Create data source
        ScatterGraphDataSourceDefault dataSource =
            new ScatterGraphDataSourceDefault(settings, calculation);

        // Create a view
        ScatterGraphView view = new ScatterGraphView(dataSource, true);

        // Install default zoom handling
        ScatterGraphActions.enableZoom(dataSource, view);

        // Install default save handling
        PCR.enableSave(dataSource, view);

        // Enable tooltips on a best-effort basis
        Transformer<ScatterData, Pair<Integer, SampleEndpointCallAuto>> info =
            new Transformer<ScatterData, Pair<Integer, SampleEndpointCallAuto>>()
            {

                // Maps a plotted series back to its well. The ScatterData id is the well index
                // assigned in EndpointSeriesCalculation.calculate, so it indexes the calls-by-well
                // list directly. If that list is unset the call stays null and the tooltip shows
                // blanks.
                @Override
                public Pair<Integer, SampleEndpointCallAuto> transform(ScatterData From)
                {
                    SampleEndpointCallAuto call = null;
                    CList<SampleEndpointCallAuto> callList = callsByWellRef.value().get();
                    if(callList != null)
                        call = callList.get(From.id());
                    return new Pair<Integer, SampleEndpointCallAuto>(From.id(), call);
                }
            };

        Transformer<Pair<Integer, SampleEndpointCallAuto>, Iterable<Object>> headerMaker =
            new Transformer<Pair<Integer, SampleEndpointCallAuto>, Iterable<Object>>()
            {

                @Override
                public Iterable<Object> transform(Pair<Integer, SampleEndpointCallAuto> From)
                {
                    // Exactly three values are produced, in the order of the "Position", "Sample"
                    // and "Call" headers passed to TooltipHelp.renderer below.
                    List<Object> values = new ArrayList<Object>();
                    values.add(PCR.positionName(From.a(), layoutReference.value(), wellCountProp));
                    SampleEndpointCallAuto call = From.b();
                    if(call == null)
                    {
                        // Two empty strings keep the row aligned with the three headers when the
                        // well has no call.
                        values.add("");
                        values.add("");
                    }
                    else
                    {
                        values.add(call.sample().get());
                        values.add(call.call().get());
                    }
                    return values;
                }

            };

        // Render info
        TextRenderer<Pair<Integer, SampleEndpointCallAuto>> infoRenderer =
            TooltipHelp.renderer(Arrays.asList("Position", "Sample", "Call"), headerMaker);

        // Renderer for the graph data, converted to info first
        TextRenderer<ScatterData> tooltipRenderer =
            TooltipHelp.transform(info, infoRenderer);

        // The tooltip pipeline is series, then (well index, call) pair via info, then the header
        // values via infoRenderer.
        ScatterGraphActions.enableTooltips(view, dataSource, new ScatterGraphTooltipRenderer(
            tooltipRenderer, settings));

        // Finally, we need a way to edit thresholds

        // Collect together the thresholds in use and store these as a calculated list
        final Reference<CList<Object>> thresholdsReference =
            PathPropBuilder.listFromRef(Object.class, analysis).via(
                EndpointAnalysisAuto.toEndpointSettings).toRef(EndpointAnalysisSettingsAuto.toThresholds);

        // The analysis's automatically derived thresholds, shown instead of the user's list while
        // default thresholds are in use.
        final Reference<CList<Object>> autoThresholdsReference =
            PathPropBuilder.listFromRef(Object.class, analysis).toRef(EndpointAnalysisAuto.toAutoThresholds);

        final Reference<Boolean> useDefault =
            PathPropBuilder.fromRef(Boolean.class, analysis).via(
                EndpointAnalysisAuto.toEndpointSettings).toRef(
                EndpointAnalysisSettingsAuto.toUseDefaultThresholds);

        // The threshold list shown and edited on the graph is recalculated from the user list, the
        // auto list and the use-default flag. For example, with the flag true the auto thresholds
        // appear, and with it false the user's thresholds appear.
        final Reference<CList<Object>> thresholdsCalc =
            ReferenceDefault.create(Props.calculatedListOn(Object.class,
                "thresholds", thresholdsReference, autoThresholdsReference, useDefault).returning(
                new Source<List<Object>>()
                {

                    @Override
                    public List<Object> get() throws NoInstanceAvailableException
                    {
                        // An unset reference or an unset flag gives an empty list, so no
                        // thresholds are drawn or editable until the setting has a value.
                        if(useDefault == null || useDefault.value() == null ||
                            useDefault.value().get() == null)
                        {
                            return new ArrayList<Object>();
                        }
                        else if(useDefault.value().get())
                        {
                            return autoThresholdsReference.value().get();
                        }
                        else
                        {
                            return thresholdsReference.value().get();
                        }
                    }
                }));

        // List and selection of the thresholds, following thresholdsCalc
        final ListAndSelectionAndValueReferenceDefault<Object> thresholdList =
            new ListAndSelectionAndValueReferenceDefault<Object>(Object.class, thresholdsCalc
                .value());

        // Enable selection of objects in the graph
        ScatterGraphActions.enableSelect(dataSource, view);

        // Create an editor for the thresholds themselves
        MoverEditor editor = new MoverEditor(dataSource.settings(), thresholdList, thresholdKey);
        // The editor hands each threshold in the list to the mover registered for its class. Both
        // movers share the use-default-thresholds property, which the constructor's task sets to
        // false when threshold editing starts.
        DisableableRadiusThresholdMover radiusTm =
            new DisableableRadiusThresholdMover(false, useDefault.value());
        editor.setMover(RadiusThresholdDefault.class, radiusTm);
        DisableableAngleThresholdMover angleTm =
            new DisableableAngleThresholdMover(useDefault.value());
        editor.setMover(AngleThresholdDefault.class, angleTm);

        // Add the editor to the threshold mode in graph view
        view.add(thresholdKey, editor, editor);

        // Default to zoom
        dataSource.settings().get().active().set("zoom");

        // The graph is returned in zoom mode; switching the active mode to thresholdKey is what
        // fires the constructor's task.
        return view;
    }

    /**
     * A table view of the calls, one row per well
     * 
     * @param analysis analysis with the calls to display
     * @param selectedWells a set of selected well indexes, or null to create one
     * @return view of the calls
     */
    public static MultiSelectionListTableView makeCallView(
        Reference<? extends EndpointAnalysisAuto> analysis,
        SetProp<Integer> selectedWells)
    {
        // Get required layout and related information
        final Reference<Layout> layoutReference =
            PathPropBuilder.fromRef(Layout.class, analysis).via(EndpointAnalysisAuto.toExperiment)
                .via(Experiment.toRun).toRef(Run.toLayout);
        final Prop<Integer> wellCountProp =
            PathPropBuilder.fromRef(Integer.class, analysis).via(EndpointAnalysisAuto.toExperiment)
                .via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);

        // Exclusions come from the settings' exclusion list and form the table's single exclusion
        // column.
        Reference<CList<AnalysisExclusion>> exclusionsRef =
            PathPropBuilder.listFromRef(AnalysisExclusion.class, analysis).via(
                EndpointAnalysisAuto.toEndpointSettings).via(
                EndpointAnalysisSettingsAuto.toExclusions).toRef(AnalysisExclusionList.toExclusions);

        // The calls, responses and wells lists are all indexed by well, so row i of the composite
        // table combines entry i of each list.
        final Reference<CList<SampleEndpointCallAuto>> callsByWellRef =
            PathPropBuilder.listFromRef(SampleEndpointCallAuto.class, analysis).toRef(
                EndpointAnalysisAuto.toCallsByWell);

        Reference<CList<EndpointResponseAuto>> responsesByWellRef =
            PathPropBuilder.listFromRef(EndpointResponseAuto.class, analysis).toRef(
                EndpointAnalysisAuto.toResponsesByWell);

        final Reference<CList<Well>> wells =
            PathPropBuilder.listFromRef(Well.class, analysis).via(EndpointAnalysisAuto.toExperiment)
                .via(Experiment.toSampleData).toRef(SampleData.toWells);

        // Create selection model if needed
        if(selectedWells == null)
        {
            // Same fallback as in makeGraphView: a private selection over the wells, kept out of
            // undo.
            selectedWells =
                (SetProp<Integer>) SetPropEnforcedSelection.create("wellIndices", wells.value(),
                    PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
            // Prevent undo of selection changes
            selectedWells.get().features().putMetadata("Do not undo");
        }

        // The same wells path as the wells reference above, but obtained as a Prop, which is the
        // form ListTableModel takes here.
        Prop<CList<Well>> wellsProp =
            Props.listFromRef(Well.class, analysis).via(EndpointAnalysisAuto.toExperiment)
                .via(Experiment.toSampleData).to(SampleData.toWells);

        // Note column
        List<Prop<?>> noteColumns = new ArrayList<Prop<?>>(1);
        // The note column is defined by the note property of a template well. BeanRowView builds
        // its columns from this example.
        Well example = new Well();
        noteColumns.add(example.note());
        BeanRowView noteRowView = BeanRowView.create(example, noteColumns, true);
        ListTableModel<Well> wellTableModel =
            new ListTableModel<Well>(wellsProp, noteRowView, false, "#", 1);

        // General model containing position
        ListTableModel<Position> positionModel =
            PCRViewUtils.buildPositionModel(layoutReference, wellCountProp);

        // Row view for call information
        BeanRowView<SampleEndpointCallAuto> callRowView =
            new BeanRowView<SampleEndpointCallAuto>(new SampleEndpointCallDefaultAuto(new Sample(),
                new EndpointCallDefaultAuto(false, false, 0, 0)));
        // Model for call information
        ListTableModel<SampleEndpointCallAuto> callModel =
            new ListTableModel<SampleEndpointCallAuto>(callsByWellRef, callRowView);

        // Model for responses
        BeanRowView<EndpointResponseAuto> responseRowView =
            new BeanRowView<EndpointResponseAuto>(new EndpointResponseDefaultAuto(0.0, 0.0));

        // Like the call and exclusion row views, the response row view is built from a default
        // instance, here with both responses 0.0.
        ListTableModel<EndpointResponseAuto> responseModel =
            new ListTableModel<EndpointResponseAuto>(responsesByWellRef, responseRowView);

        // General model for exclusion
        BeanRowView<AnalysisExclusion> exclusionRowView =
            new BeanRowView<AnalysisExclusion>(new AnalysisExclusionDefault());
        ListTableModel<AnalysisExclusion> exclusionModel =
            new ListTableModel<AnalysisExclusion>(exclusionsRef, exclusionRowView);

        // The order of this list fixes the composite's column indexes that EndpointColumnLayout
        // refers to: position 0, note 1, sample 2 and call 3, exclusion 4, then the two responses
        // at 5 and 6. Reordering these models without changing the layout puts sizes and editors
        // on the wrong columns.
        List<ListTableModel<?>> models = new LinkedList<ListTableModel<?>>();
        models.add(positionModel);
        models.add(wellTableModel);
        models.add(callModel);
        models.add(exclusionModel);
        models.add(responseModel);

        // The models are joined side by side, so each table row shows the columns of every model
        // for the same row index.
        ColumnCompositeTableModel callTableModel = new ColumnCompositeTableModel(models);

        // Create call view
        MultiSelectionListTableView callView =
            new MultiSelectionListTableView(callTableModel, selectedWells,
                new EndpointColumnLayout());

        // Positions use a plain renderer. Sample cells use ColoredBackgroundCellRenderer's default
        // colouring, and call cells are coloured by the transformer below.
        callView.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
        ColoredBackgroundCellRenderer wellRenderer = new ColoredBackgroundCellRenderer();
        callView.setDefaultRenderer(Sample.class, wellRenderer);
        ColoredBackgroundCellRenderer callRenderer =
            new ColoredBackgroundCellRenderer(new Transformer<Object, Color>()
            {

                @Override
                public Color transform(Object From)
                {
                    // Only call values get a colour, chosen by EndpointCallStampAuto.chooseColor;
                    // any other value gives null.
                    if(From instanceof EndpointCallAuto)
                    {
                        EndpointCallAuto call = (EndpointCallAuto) From;
                        return EndpointCallStampAuto.chooseColor(call);
                    }
                    return null;
                }
            });
        callView.setDefaultRenderer(EndpointCallAuto.class, callRenderer);

        return callView;
    }

    /**
     * Series for the graph
     */
    static class EndpointSeriesCalculation implements Calculation<List<ScatterData>>
    {

        /**
         * Sources
         */
        private Set<Changeable> sources;

        /**
         * Calls on a per well basis
         */
        private final Prop<CList<SampleEndpointCallAuto>> callsProp;

        /**
         * Whether to scale the x axis
         */
        private final Prop<Boolean> scaleX;

        /**
         * Factor to scale x values by (if requested)
         */
        private final Prop<Double> scaleFactor;

        /**
         * Whether to use default thresholds for drawing calls
         */
        private final Prop<Boolean> useDefaultThresholds;

        /**
         * Size of drawn output points
         */
        final int pointSize = 2;

        // Different filled squares for each of the 4 possible calls

        private final PointStamp homo1 = new PointStamp()
        {
            // Allele-1-only marker: the fill covers the left side of the square, from x =
            // -pointSize with width pointSize, and drawRect adds the full 4 by 4 outline.
            @Override
            public void paint(Graphics2D g, Integer graphicIndex, int layerIndex)
            {
                g.fillRect(-pointSize, -pointSize, pointSize, pointSize * 2);
                g.drawRect(-pointSize, -pointSize, pointSize * 2, pointSize * 2);
            }
        };

        /**
         * Allele-2-only marker: the fill starts at x = 1 and so covers the right side of the same
         * outline.
         */
        private final PointStamp homo2 = new PointStamp()
        {
            @Override
            public void paint(Graphics2D g, Integer graphicIndex, int layerIndex)
            {
                g.fillRect(1, -pointSize, pointSize, pointSize * 2);
                g.drawRect(-pointSize, -pointSize, pointSize * 2, pointSize * 2);
            }
        };

        /**
         * Both-alleles marker: fill and outline cover the whole square, so the point appears
         * solid.
         */
        private final PointStamp hetero = new PointStamp()
        {
            @Override
            public void paint(Graphics2D g, Integer graphicIndex, int layerIndex)
            {
                g.fillRect(-pointSize, -pointSize, pointSize * 2, pointSize * 2);
                g.drawRect(-pointSize, -pointSize, pointSize * 2, pointSize * 2);
            }
        };

        /**
         * Neither-allele marker: only the outline is drawn, leaving an empty square.
         */
        private final PointStamp blank = new PointStamp()
        {
            @Override
            public void paint(Graphics2D g, Integer graphicIndex, int layerIndex)
            {
                g.drawRect(-pointSize, -pointSize, pointSize * 2, pointSize * 2);
            }
        };

        /**
         * Maps from [TARGET 1][TARGET 2] to the appropriate stamp
         */
        private final PointStamp[][] stamps = {
            {
                blank, homo2
            }, {
                homo1, hetero
            }
        };

        /**
         * @param callsProp calls on a per well basis
         * @param scaleX whether to scale the x axis
         * @param scaleFactor factor to scale x values by (if requested)
         * @param useDefaultThresholds whether default thresholds are used
         */
        public EndpointSeriesCalculation(Prop<CList<SampleEndpointCallAuto>> callsProp,
            Prop<Boolean> scaleX, Prop<Double> scaleFactor, Prop<Boolean> useDefaultThresholds)
        {
            this.callsProp = callsProp;
            this.scaleX = scaleX;
            this.scaleFactor = scaleFactor;
            this.useDefaultThresholds = useDefaultThresholds;

            // An identity set keeps each prop object once, even if two props compare equal.
            // Wrapping it as unmodifiable stops callers of getSources from changing the
            // dependencies.
            Set<Changeable> s = new IdentityHashSet<Changeable>();
            s.add(callsProp);
            s.add(scaleX);
            s.add(scaleFactor);
            s.add(useDefaultThresholds);

            sources = Collections.unmodifiableSet(s);
        }

        @Override
        public Set<? extends Changeable> getSources()
        {
            return sources;
        }

        @Override
        public List<ScatterData> calculate()
        {
            // Each well whose entry, sample and call are all present becomes one series. Wells
            // failing any of these checks are skipped, but their index is still counted.
            CList<SampleEndpointCallAuto> calls = callsProp.get();
            List<ScatterData> series = new LinkedList<ScatterData>();

            if(calls != null)
            {
                // i advances for every entry, null or not, so each series id equals its well's
                // index in the list, which the graph tooltip relies on.
                int i = 0;
                for(SampleEndpointCallAuto sampleCall : calls)
                {
                    if(sampleCall != null)
                    {
                        Sample sample = sampleCall.sample().get();
                        // The stamp is chosen from stamps[call1][call2]. For example, call1 true
                        // and call2 false picks stamps[1][0], which is homo1; both false picks
                        // blank; both true picks hetero.
                        EndpointCallAuto call = sampleCall.call().get();

                        // Non-null sample and non-null call are requirements for graphing
                        if(sample != null && call != null)
                        {
                            // Find the stamp to use
                            PointStamp stamp =
                                stamps[(call.call1().get() ? 1 : 0)][(call.call2().get() ? 1 : 0)];

                            // Copying into a new LinkedList gives the series its own list rather
                            // than the call's curve collection.
                            LinkedList<Vec> curve =
                                new LinkedList<Vec>(call.curve().get());

                            // The series is drawn in the sample's colour, with the call-dependent
                            // stamp at each curve point.
                            ScatterData data =
                                ScatterDataDefault.points(i, curve, sample.color().get(), stamp);

                            series.add(data);
                        }

                    }
                    ++i;
                }
            }

            return series;
        }
    }

    /**
     * Layout to modify columns in main table
     */
    private static class EndpointColumnLayout implements ColumnLayout
    {
        @Override
        public Iterable<ColumnInfo> layout(TableModel tableModel)
        {
            // Columns are added in display order, which differs from model order: exclusion (4)
            // comes before sample (2) and call (3). Position and exclusion get three equal size
            // values, so they keep one fixed width. The note column gets a text-area editor and an
            // icon and HTML renderer instead of size limits.
            LinkedList<ColumnInfo> eci = new LinkedList<ColumnInfo>();

            // Add each column from the composite in turn,
            // and set max/min/pref sizes

            // Position
            eci.add(new ColumnInfoDefault(0, 60, 60, 60));
            // Note
            eci.add(new ColumnInfoDefault(1, 45, new TextAreaCellEditor(
                "Edit Well Notes"), new IconAndHTMLCellRenderer(NotableRenderer.get(false))));
            // Exclusion
            eci.add(new ColumnInfoDefault(4, 40, 40, 40));
            // Sample
            eci.add(new ColumnInfoDefault(2, 150, 0, 10000));
            // Call
            eci.add(new ColumnInfoDefault(3, 150, 0, 600));
            // Allele responses
            eci.add(new ColumnInfoDefault(5, 60, 0, 400));
            // The second allele response column, sized like the first.
            eci.add(new ColumnInfoDefault(6, 60, 0, 400));

            return eci;
        }
    }

    /**
     * The views that make up the analysis view
     */
    private List<View> views = new LinkedList<View>();

    /**
     * The component showing the samples as a table or as a plate
     */
    private JComponent sampleDisplay;

    /**
     * The main file view
     */
    private JView mainView;

    /**
     * The call view
     */
    private MultiSelectionListTableView callView;

    /**
     * The scatter graph view
     */
    private ScatterGraphView graphView;

    /**
     * The graph reference
     */
    private ScatterGraphDataSource graphReference;

    /**
     * The problems view
     */
    private ListTableView<Problem> problemsView;

    /**
     * Assigned once in the constructor. The threshold task casts its component to
     * CardsBuilderComponent, so the settings factory must return a card component.
     */
    private final JView settingsView;

    /**
     * The problems summary view
     */
    private JView problemsSummaryView;

    /**
     * The component containing the graph
     */
    private JPanel graphComponent;

    /**
     * Executor for the task reacting to the graph mode
     */
    private SynchronousTaskExecutor manualTaskExcecutor;

    /**
     * @param analysis the analysis to view
     */
    public EndpointAnalysisViewsAuto(
            final Reference<? extends EndpointAnalysisAuto> analysis)
    {
        // Get required layout and related information
        final Reference<Layout> layoutReference =
            PathPropBuilder.fromRef(Layout.class, analysis).via(EndpointAnalysisAuto.toExperiment)
                .via(Experiment.toRun).toRef(Run.toLayout);
        final Prop<Integer> wellCountProp =
            PathPropBuilder.fromRef(Integer.class, analysis).via(EndpointAnalysisAuto.toExperiment)
                .via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);

        // The calls by well feed both the plate sectors and the plate tooltips below.
        final Reference<CList<SampleEndpointCallAuto>> callsByWellRef =
            PathPropBuilder.listFromRef(SampleEndpointCallAuto.class, analysis).toRef(
                EndpointAnalysisAuto.toCallsByWell);

        // Create a view of the call table model

        // Create selection model
        final Reference<CList<Well>> wells =
            PathPropBuilder.listFromRef(Well.class, analysis).via(EndpointAnalysisAuto.toExperiment)
                .via(Experiment.toSampleData).toRef(SampleData.toWells);
        // This one selection is shared by the call table, tracker, pattern, key, graph and
        // exclusion buttons.
        SetProp<Integer> wellIndicesProp =
            SetPropEnforcedSelection.create("wellIndices", wells.value(),
                PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
        // Prevent undo of selection changes
        wellIndicesProp.get().features().putMetadata("Do not undo");

        new ArrayList<Object>(1).add(new Well().note());

        // Create call view
        callView = makeCallView(analysis, wellIndicesProp);

        // Scroll pane for call table
        JScrollPane tableScroller = new JScrollPane(callView.getComponent());
        // Every view created here is appended to views, which buildMainView wraps in a single
        // CompositeView.
        views.add(callView);

        // Using a sorted table, so need a row order tracker to match lists/indices in the file to
        // rows in the view
        // Pass in the row sorter to ensure that the tracker's rows are sorted in the order that they
        // will appear in the table
        // The wells list and the rows of the table are the same, no lookup needed
        ScrollingItemTracker<Well> tracker =
            new ScrollingItemTracker<Well>(wells, wellIndicesProp, tableScroller,
                callView.getComponent().getRowSorter());

        // Export and copy-key handling is attached to the call table's component, and the
        // resulting button goes into the table panel.
        PCR.ExportButton exportButton = PCR.exportButtonAndCopyKeysFor(callView.getComponent());

        // The tracker is registered as a view too, so it is part of the composite view.
        views.add(tracker);

        // Button for exclusion of selected wells
        Prop<CList<AnalysisExclusion>> exclusionsProp =
            PathPropBuilder.listFromRef(AnalysisExclusion.class, analysis).via(
                EndpointAnalysisAuto.toEndpointSettings).via(EndpointAnalysisSettingsAuto.toExclusions)
                .to(AnalysisExclusionList.toExclusions);
        // Both buttons act on the selected wells and the same exclusion list; only the boolean
        // differs, true here and false for removeExclusionButton.
        JButton exclusionButton =
            PCR.exclusionBySelectionButton(wellIndicesProp, exclusionsProp, true);

        JButton removeExclusionButton =
            PCR.exclusionBySelectionButton(wellIndicesProp, exclusionsProp, false);

        
        // One panel combines the table scroller, the tracker component and the three buttons.
        JPanel tablePanel =
                PCRViewUtils.buildTableTrackerExport(tableScroller, tracker.getComponent(),
                    exclusionButton, removeExclusionButton, exportButton);

        // Create the well view
        // setup pattern
        SectorStamp<Well> stamp =
            new SectorStamp<Well>(new Transformer<Well, Color>()
            {
                // Wells are centred in their sample's colour, and in the blank-well colour when
                // the well or its sample is missing.
                @Override
                public Color transform(Well from)
                {
                    if(from != null)
                    {
                        Sample sample = from.sample().get();
                        if(sample != null)
                        {
                            return sample.color().get();
                        }
                    }
                    return PCRViewUtils.blankWellColor();
                }
            }, new Transformer<Well, Boolean>()
            {
                @Override
                public Boolean transform(Well from)
                {
                    return false;
                }
            }, new Transformer<Well, List<SectorStamp.Sector>>()
            {
                @Override
                public List<SectorStamp.Sector> transform(Well from)
                {
                    // Each well gets two sectors, one per target, built from its call.
                    List<SectorStamp.Sector> sectors = new LinkedList<SectorStamp.Sector>();

                    // Transform allows for null
                    try
                    {

                        // With no wells list there is nothing to index, so no sectors are drawn.
                        if(wells == null || wells.value() == null || wells.value().get() == null)
                            return sectors;

                        // Find index of well
                        int index = wells.value().get().indexOf(from);
                        // A well not in the list has indexOf -1 and gets no sectors.
                        if(index < 0)
                            return sectors;

                        // Find maximum response
                        double max1 = Double.NEGATIVE_INFINITY, max2 = Double.NEGATIVE_INFINITY;
                        // The maxima are taken over every well's call, so sector sizes are
                        // relative to the strongest response on the plate for that target.
                        for(SampleEndpointCallAuto call : callsByWellRef.value().get())
                        {
                            if(call != null && call.call() != null && call.call().get() != null)
                            {
                                max1 =
                                    Math.max(max1, call.call().get().response1().get());
                                max2 =
                                    Math.max(max2, call.call().get().response2().get());
                            }

                        }
                        final double maximumResponse1 = max1;
                        final double maximumResponse2 = max2;
                        // The well's call is found at the well's own index, because the calls list
                        // follows the wells list.
                        final SampleEndpointCallAuto epc = callsByWellRef.value().get().get(index);
                        // Add a sector for each target
                        sectors.add(new SectorStamp.Sector()
                        {

                            @Override
                            public Double size()
                            {
                                if(epc == null || epc.call() == null || epc.call().get() == null)
                                    return 0.0;
                                // Size is this well's first response over the plate maximum. For
                                // example, 4.0 against a maximum of 8.0 gives 0.5.
                                return (epc.call().get().response1().get() / maximumResponse1);
                            }

                            @Override
                            public Color color()
                            {
                                if(epc == null || epc.call() == null || epc.call().get() == null)
                                    return PCRViewUtils.blankWellColor();
                                // Colour rules: both calls true gives the heterozygous colour,
                                // both false gives the na colour, and any other combination gives
                                // the homo1 colour for this sector.
                                if(epc.call().get().call1().get() && epc.call().get().call2().get())
                                    return PCRViewUtils.heterozygousColor();
                                if(!epc.call().get().call1().get() &&
                                    !epc.call().get().call2().get())
                                    return PCRViewUtils.naColor();
                                return PCRViewUtils.homo1Color();
                            }

                            @Override
                            public Icon icon()
                            {
                                return null;
                            }
                        });
                        // The second sector mirrors the first using response2 and
                        // maximumResponse2, with the homo2 colour in the mixed case.
                        sectors.add(new SectorStamp.Sector()
                        {

                            @Override
                            public Double size()
                            {
                                if(epc == null || epc.call() == null || epc.call().get() == null)
                                    return 0.0;
                                return (epc.call().get().response2().get() / maximumResponse2);
                            }

                            @Override
                            public Color color()
                            {
                                if(epc == null || epc.call() == null || epc.call().get() == null)
                                    return PCRViewUtils.blankWellColor();
                                if(epc.call().get().call1().get() && epc.call().get().call2().get())
                                    return PCRViewUtils.heterozygousColor();
                                if(!epc.call().get().call1().get() &&
                                    !epc.call().get().call2().get())
                                    return PCRViewUtils.naColor();
                                return PCRViewUtils.homo2Color();
                            }

                            @Override
                            public Icon icon()
                            {
                                return null;
                            }
                        });
                        
                    }
                    catch(NullPointerException e)
                    {
                         // A NullPointerException anywhere above is printed, and whatever sectors
                         // were added before it are returned.
                         System.out.println("EndpointAnalysisViewsAuto stamp List<SectorStamp.Sector> npe:");
                         e.printStackTrace();
                    }

                    return sectors;
                }
            }, new Transformer<Well, List<Value>>()
            {
                @Override
                public List<Value> transform(Well from)
                {
                    // Tooltip values for the plate: sample name, both responses and the call.
                    List<Value> list = new ArrayList<Value>();

                    try
                    {
                        // An empty or missing wells list gives an empty tooltip.
                        if(wells == null || wells.value() == null || wells.value().get() == null ||
                            wells.value().get().isEmpty())
                        {
                            return list;
                        }

                        // If the well is not in the list, indexOf returns -1 and there is nothing
                        // to show for it.
                        int index = wells.value().get().indexOf(from);
                        if(index < 0)
                            return list;

                        // Show sample name, responses and call
                        final SampleEndpointCallAuto epc = callsByWellRef.value().get().get(index);
                        String sampleName;
                        // A well with no sample is named "Blank".
                        if(from == null || from.sample().get() == null)
                            sampleName = "Blank";
                        else
                            sampleName = from.sample().get().name().get();
                        list.add(Value.of("Sample", sampleName, String.class));
                        // "#.##" keeps at most two decimals and drops trailing zeros. For example,
                        // 3.14159 shows as "3.14" and 2.0 shows as "2".
                        DecimalFormat nf = new DecimalFormat("#.##");
                        if(epc != null && epc.call() != null && epc.call().get() != null)
                        {
                            list.add(Value.of("Allele 1", (nf.format(epc.call().get().response1().get())), String.class));
                            list.add(Value.of("Allele 2", (nf.format(epc.call().get().response2().get())), String.class));
                            list.add(Value.of("Call", (epc.call().get().toString()), String.class));
                        }
                        else
                        {
                            // A well without a call shows "Empty/excluded" in all three fields, so
                            // the tooltip always has four entries.
                            list.add(Value.of("Allele 1", "Empty/excluded", String.class));
                            list.add(Value.of("Allele 2", "Empty/excluded", String.class));
                            list.add(Value.of("Call", "Empty/excluded", String.class));
                        }
                        
                    }
                    catch(NullPointerException e)
                    {
                         System.out.println("EndpointAnalysisViewsAuto stamp List<Value> npe:");
                         e.printStackTrace();
                    }

                    return list;
                }
            }, Arrays.<Changeable> asList(callsByWellRef), 0.3, SectorStamp.Scale.MULTIPLY);

        // The pattern places wells by the run's layout, draws each with the sector stamp, and
        // shares the selection with the table.
        Pattern<Well> pattern = new Pattern<Well>(layoutReference, stamp, wells, wellIndicesProp);
        pattern.enableTooltips();

        // Create JPanel and add the pattern to it
        JPanel patternPanel = new JPanel(new BorderLayout());
        patternPanel.add(pattern.getComponent(), BorderLayout.CENTER);
        // A TreeMap orders the key entries by label: "Allele 1", "Allele 2", then "Heterozygous".
        Map<String, Icon> map = new TreeMap<String, Icon>();
        map.put("Allele 1", new ColorSwatchIcon(PCRViewUtils.homo1Color()));
        map.put("Allele 2", new ColorSwatchIcon(PCRViewUtils.homo2Color()));
        map.put("Heterozygous", new ColorSwatchIcon(PCRViewUtils.heterozygousColor()));
        // Create key icons and add it
        JView key =
            stamp.makeTargetKey(
                Props.calculated(Well.class, "selected well", new Calculation<Well>()
                {

                    // The key's well is recalculated whenever the wells or the selection change.
                    @Override
                    public Set<? extends Changeable> getSources()
                    {
                        HashSet<Changeable> sources = new HashSet<Changeable>();
                        sources.add(wells);
                        sources.add(wellIndicesProp);
                        return sources;
                    }

                    @Override
                    public Well calculate()
                    {
                        // Example: with no selection and three wells, the first well is shown.
                        // With the selection {12} and only eight wells, the index is out of bounds
                        // and an empty Well is shown instead.
                        if(wellIndicesProp == null || wellIndicesProp.get() == null ||
                            wellIndicesProp.get().isEmpty())
                        {
                            // Without a selection, the first well is displayed if any
                            if(wells == null || wells.value() == null || wells.value().get() == null ||
                                wells.value().get().isEmpty())
                                return new Well();
                            else
                                return wells.value().get().iterator().next();
                        }
                        else
                        {
                            if(wells == null || wells.value() == null || wells.value().get() == null ||
                                wells.value().get().isEmpty())
                                return new Well();
                            // If there is a selection, use the first selected item
                            Integer i = wellIndicesProp.get().iterator().next();
                            // The selection may not be up to date with the wells list
                            // So make sure that it is in bounds
                            if(i < 0 || i >= wells.value().get().size())
                                return new Well();
                            // The lowest-iterated selected index picks the key's well; no other
                            // selected wells are shown.
                            return wells.value().get().get(i);
                        }
                    }
                }),
                "<html>The central circle indicates the sample.<br>The top sector radius indicates the allele 1 signal.<br>The bottom sector radius indicates the allele 2 signal.<br>The sector colour indicates the call:</html>",
                "Radius indicates signal", null, "Center indicates sample", map);

        // The key is shown to the east of the plate and is registered as a view.
        views.add(key);
        patternPanel.add(key.getComponent(), BorderLayout.EAST);

        views.add(pattern);
        
        // Create view cards
        List<CardComponent> cards = new ArrayList<CardComponent>();
        // The table card comes first, with the plate as the alternative card.
        cards.add(new CardComponent(tablePanel, "Results as Table"));
        cards.add(new CardComponent(patternPanel, "Samples as Plate"));
        sampleDisplay = CardsBuilder.build(cards);

        // Create problem view
        final Reference<CList<Problem>> problemsReference = 
            PathPropBuilder.listFromRef(Problem.class, analysis).toRef(Analysis.toProblems);
        // Problems are shown in one column without a header, with rows 48 pixels tall for the icon
        // and HTML renderer.
        TableRowViewDirect<Problem> problemsRowView = 
            new TableRowViewDirect<Problem>(Problem.class, "Problem");
        problemsView = new ListTableView<Problem>(problemsReference, problemsRowView);
        problemsView.setDefaultRenderer(Problem.class, 
            new IconAndHTMLCellRenderer(ProblemRenderer.get()));
        problemsView.removeHeader();
        // Set row height
        problemsView.setRowHeight(48);
        views.add(problemsView);

        // Create problems summary view
        problemsSummaryView = ProblemsSummaryViewFactory.makeView(problemsReference.value());
        // The summary reads the same problems list as the problems table.
        views.add(problemsSummaryView);
        
        // Create graph
        graphView = makeGraphView(analysis, wellIndicesProp);
        // The graph uses the shared selection. Its data source is kept so the task below can watch
        // the graph's active mode.
        graphReference = graphView.getDataSource();

        views.add(graphView);
        graphComponent = new JPanel(new BorderLayout());
        graphComponent.add(graphView.getComponent());
        
        // The settings view edits the analysis's endpoint settings against the experiment's
        // targets.
        final Reference<EndpointAnalysisSettingsAuto> settingsRef;
        settingsRef = PathPropBuilder.fromRef(EndpointAnalysisSettingsAuto.class, analysis)
            .toRef(EndpointAnalysisAuto.toEndpointSettings);
        
        final Prop<CList<PCRTarget>> targetsRef;
        targetsRef = Props.listFromRef(PCRTarget.class, analysis)
            .via(EndpointAnalysisAuto.toExperiment)
            .via(Experiment.toSampleData)
            .to(SampleData.toTargets);
               
        settingsView = 
            EndPointAnalysisSettingsViewFactoryAuto.makeView(settingsRef, targetsRef, analysis);
        views.add(settingsView);
        
        // The task runs each time the graph's active mode changes.
        Task task = BuildTask.on(graphReference.settings().get().active())
            .withResponse(new CancellableResponse()
            {                
                @Override
                public void respond(AtomicBoolean cancelled)
                {
                    // Switches the settings view (its component is the cards) to its third card,
                    // Thresholds, every time the graph mode changes.
                    CardsBuilderComponent component = (CardsBuilderComponent) settingsView.getComponent();
                    // Index 2 is the third card, the threshold settings.
                    component.selectCard(2);
                    
                    // When the graph is selected in threshold editing mode, and it is turned to the default values, "useDefaults" should become false
                    if(thresholdKey.equals(graphReference.settings().get().active().get()) && analysis.value().get().endpointSettings().get().useDefaultThresholds().get())
                    {
                        // The write happens between acquire and release, and release sits in
                        // finally so it still runs if set throws. For example, entering threshold
                        // mode while defaults are on flips the flag to false, so thresholdsCalc
                        // switches from the auto list to the user's thresholds.
                        Props.acquire();
                        try {
                            analysis.value().get().endpointSettings().get().useDefaultThresholds().set(false);
                        }
                        catch(Exception e)
                        {
                            // Important to report any errors as this may indicate big problems!
                            e.printStackTrace();
                        }
                        finally
                        {
                            Props.release();
                        }
                    }
                }
            });
            
        // The executor is held in a field for the life of this object, so the task stays tied to
        // the view.
        manualTaskExcecutor = new SynchronousTaskExecutor(task, false);
        
        
        // The threshold button only appears with edit rights. Its key "threshold" is the same
        // string as thresholdKey, which the task checks.
        if( PCR.settings().canEditAnalysisSettings() ){
            // add threshold editing button to the graph
            ButtonHandler th = new ButtonHandler(5);
            ButtonOverlay to = new ButtonOverlay(th, PCRIcons.getImage(IconFactory.IconSize.SMALL, "pcr",  "edit-endpoint-threshold"));
            graphView.addButton("threshold", th, to);
        }
        
    }


    /**
     * @return {@link #problemsView}
     */
    public JView getProblemsView()
    {
        return problemsView;
    }

    /**
     * @return {@link #callView}
     */
    public MultiSelectionListTableView getCallView()
    {
        return callView;
    }

    /**
     * @return {@link #graphView}
     */
    public ScatterGraphView getGraphView()
    {
        return graphView;
    }

    /**
     * @return {@link #graphReference}
     */
    public ScatterGraphDataSource getGraphReference()
    {
        return graphReference;
    }

    /**
     * @return {@link #mainView}
     */
    public JView getMainView()
    {
        // The main view is built on the first request only; later calls return the same object.
        if(mainView == null)
            buildMainView();
        return mainView;
    }

    /**
     * @return component containing the graph
     */
    public JComponent getGraphComponent()
    {
        return graphComponent;
    }
    
    
    /**
     * @return component displaying the samples, either as a table or as a plate
     */
    public JComponent getCallComponent()
    {
        return sampleDisplay;
    }

    /**
     * Build the main view for the file
     */
    private void buildMainView()
    {
        // Make panes containing needed components
        
        // Problems view scroller
        JScrollPane problemsPane = new JScrollPane(problemsView.getComponent());
        // The small preferred size lets the split pane shrink the problems card freely.
        problemsPane.setPreferredSize(new Dimension(10,10));
        // Combined component for view
        
        List<CardComponent> cards = new ArrayList<CardComponent>();
        cards.add(new CardComponent(graphComponent, "Endpoint Graph"));
        // The problems card uses the summary component as its tab title.
        cards.add(new CardComponent(problemsPane, problemsSummaryView.getComponent()));
        CardsBuilderComponent cardComponent = CardsBuilder.build(cards);
        JSplitPane pane;
        // With edit rights there are three panes: settings, then cards, then samples. Without them
        // the settings view is left out and only two panes are shown.
        if(PCR.settings().canEditAnalysisSettings())
        {
            pane =
                ViewUtils.make3Panes(settingsView.getComponent(), cardComponent, sampleDisplay,
                    PCR.splitPanesEnabled(), 0.4, 0.4);
        }
        else
        {
            pane = ViewUtils.make2Panes(cardComponent, sampleDisplay, PCR.splitPanesEnabled(), 0.4);
        }
        

        // The composite view wraps every registered view with the split pane as its component.
        mainView = new CompositeView<JComponent>(views, pane, false);
    }

}
