/*
 * Builds the Swing views for an automatic standard melt analysis: a results table, raw and
 * differentiated melt graphs, two plate views and a settings pane, all bound to props read by path
 * from one analysis reference. makeView is the main entry point; it creates one well selection
 * prop and hands it to the call table, the curve graphs, the plate panels, the scroll tracker and
 * the settings views, so a selection made in one of them is shared with the others. makeDividers
 * turns the calls' peak tms into a sorted list of cluster boundaries, which feeds both the call
 * table and the tm plate panel. Each graph's data comes from a CurvesCalculation or
 * CurvesSamplingCalculation that is rerun when its declared source props change. Every child view
 * is collected in subViews and returned with the axis-title tasks from makeGraph inside a
 * viewWithTask.
 */
package com.norratro.pcr.view.analysis.melt.auto.std;

import Jama.Matrix;

import com.norratro.gutter.ScrollingItemTracker;
import com.norratro.maths.splines.DualNumber;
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
import com.norratro.pcr.analysis.melt.auto.std.DetailedMeltPeak;
import com.norratro.pcr.analysis.melt.auto.std.MeltAnalysisSettingsAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.MeltCallAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.impl.HMeltAnalysisSettingsAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.impl.MeltAnalysisAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.impl.MeltAnalysisViewSettingsAutoStd;
import com.norratro.pcr.analysis.melt.auto.std.impl.MeltPeakRegion;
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
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Stroke;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.generic.TooltipHelp;
import org.tornetro.graph.generic.button.ButtonHandler;
import org.tornetro.graph.generic.button.ButtonOverlay;
import org.tornetro.graph.generic.overlay.movable.MoverEditor;
import org.tornetro.graph.generic.scatter.ScatterData;
import org.tornetro.graph.generic.scatter.ScatterDataDefault;
import org.tornetro.graph.generic.scatter.ScatterGraphActions;
import org.tornetro.graph.generic.scatter.ScatterGraphDataMapDefault;
import org.tornetro.graph.generic.scatter.ScatterGraphDataSource;
import org.tornetro.graph.generic.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.generic.scatter.ScatterGraphTooltipRenderer;
import org.tornetro.graph.generic.scatter.ScatterGraphView;
import org.tornetro.graph.generic.selection.HierarchyID;
import org.tornetro.graph.generic.selection.HierarchyIDDefault;
import org.tornetro.graph.generic.selection.HierarchySelectionSet;
import org.tornetro.graph.generic.selection.SelectionSet;
import org.tornetro.graph.threshold.HThreshold;
import org.tornetro.graph.threshold.impl.HThresholdDefault;
import org.tornetro.graph.threshold.impl.HThresholdMover;
import org.tornetro.graph.generic.view.PointStamp;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.values.impl.ReadOnlyProcessor;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.task.impl.SynchronousTaskExecutor;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.IconFactory;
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
 * Factory for creating views of
 * melt analysis results for Melt Curve ASR
 */
public class MeltAnalysisViewFactoryAutoStd {
    
    /**
     * Make a graph of the differentiated melt curves and their peaks
     * for the calls of a particular analysis
     * 
     * @param analysisRef reference to the {@link MeltAnalysisAutoStd}
     * @param selection Currently selected wells. Can be null
     */
    public static final ScatterGraphView<HierarchyID<Integer>> makePeakGraph(
            Reference<? extends MeltAnalysisAutoStd> analysisRef,
            Prop<SelectionSet<HierarchyID<Integer>>> selection) {
        // Wells are reached from the analysis by walking experiment, then sample data, then wells;
        // the calls below are read directly off the analysis instead.
        Reference<CList<Well>> wells = 
            PathPropBuilder.listFromRef(Well.class, analysisRef)
                .via(MeltAnalysisAutoStd.toExperiment)
                .via(Experiment.toSampleData)
                .toRef(SampleData.toWells);
        // Calls are indexed in the same order as wells: the curve and tooltip code treats a call's
        // position in this list as its well index.
        Reference<CList<MeltCallAutoStd>> calls = 
            PathPropBuilder.listFromRef(MeltCallAutoStd.class, analysisRef)
                .toRef(MeltAnalysisAutoStd.toCalls);
        // A null selection is replaced by a new prop, so makeGraph and its GraphSettings always
        // receive a non-null selection prop.
        if (selection == null) {
            selection =
                    Props.create(HierarchySelectionSet.class, "null selection", (Changeable)null);
        }
        
        // These three display flags are local props, not stored with the analysis; this standalone
        // graph starts with raw curves and peaks on and smoothing off.
        Prop<Boolean> raw = Props.create("displayRaw", true);
        Prop<Boolean> smooth = Props.create("displaySmooth", false);
        Prop<Boolean> displayPeaks = Props.create("displayPeaks", true);
        // Unlike the display flags, this is an editable path into the analysis's melt settings, so
        // the graph works with the stored clustering choice.
        Prop<Boolean> useThresholds = 
            PathPropBuilder.editableFromRef(Boolean.class, analysisRef)
            .via(MeltAnalysisAutoStd.toMeltSettings)
            .to(MeltAnalysisSettingsAutoStd.toUseThresholdsForClustering);
                
        // Layout and device well count are only needed by makeGraph's tooltips, to turn a well
        // index into a position name.
        Reference<Layout> layout =
            PathPropBuilder.fromRef(Layout.class, analysisRef)
                .via(MeltAnalysisAutoStd.toExperiment)
                .via(Experiment.toRun)
                .toRef(Run.toLayout);
        
        Prop<Integer> deviceWells =
            PathPropBuilder.fromRef(Integer.class, analysisRef)
                .via(MeltAnalysisAutoStd.toExperiment)
                .via(Experiment.toRun)
                .via(Run.toSummary)
                .to(DeviceSummary.toWellCount);
        
        // The melt settings prop drives makeGraph's task, which reads negateDerivative from it to
        // choose the y axis title.
        Prop<HMeltAnalysisSettingsAutoStd> settings =
                PathPropBuilder.fromRef(HMeltAnalysisSettingsAutoStd.class, analysisRef)
                .to(MeltAnalysisAutoStd.toMeltSettings);
        
        
        // Passing true selects the differentiated curves with their peak markers; only the view
        // half of the returned pair is handed back to the caller.
        Pair<ScatterGraphView<HierarchyID<Integer>>, Task> graph =
                makeGraph(calls.value(), wells.value(), selection, true, raw, smooth, displayPeaks, useThresholds, 
                        layout.value(), deviceWells, settings);
        
        return graph.a();
    }
    
    /**
     * Make a {@link Prop} representing the divider tm values
     * between clusters of peaks in the given calls.
     */
    public static Prop<CList<Double>> makeDividers(
            final Reference<CList<Well>> wells,
            final Reference<CList<MeltCallAutoStd>> calls) {
        // The returned list is recalculated when the calls reference changes, since calls is the
        // only source declared. It is sorted ascending, always begins with negative infinity and
        // ends with positive infinity, and gains one finite divider for each pair of neighbouring
        // peaks in a single call that no existing divider yet separates.
        return Props.calculatedList(Double.class, "dividers", //$NON-NLS-1$
                new Calculation<List<Double>>() {
                    
                    @Override
                    public Set<? extends Changeable> getSources() {
                        // Only the calls reference is registered, so a change of the calls list or
                        // of the reference triggers a recalculation of the dividers.
                        final Set<Changeable> sources = new HashSet<Changeable>();
                        sources.add(calls);
                        return sources;
                    }
                    
                    @Override
                    public List<Double> calculate() {                       
                        // A TreeSet keeps dividers sorted and drops duplicates; the higher and
                        // lower lookups further down rely on that ordering.
                        final TreeSet<Double> divs = new TreeSet<Double>();
                        divs.add(Double.NEGATIVE_INFINITY);
                        divs.add(Double.POSITIVE_INFINITY);
                        
                        // allPeaks gathers every peak tm over all calls and is used to find gaps
                        // between neighbouring peaks; tms keeps one sorted set per call holding
                        // that call's own peak tms.
                        TreeSet<Double> allPeaks = new TreeSet<Double>();
                        List<TreeSet<Double>> tms = new LinkedList<TreeSet<Double>>();
                        
                        // With no calls to read, the result is just the two infinities, which
                        // later code reads as a single peak area covering every temperature.
                        if (calls == null ||
                                calls.value() == null ||
                                calls.value().get() == null) {
                            return new ArrayList<Double>(divs);
                        }

                        // Equal tms within one call collapse into a single entry of that call's
                        // set, so a call only counts as multi-peak when its tms actually differ.
                        for (MeltCallAutoStd each : calls.value().get()) {
                            TreeSet<Double> one = new TreeSet<Double>();
                            for (DetailedMeltPeak peak : each.meltPeaksAuto().get()) {
                                allPeaks.add(peak.getPeak().x());
                                one.add(peak.getPeak().x());
                            }
                            tms.add(one);
                        }
                        
                        // Calls with zero or one distinct peak add no divider; only a call showing
                        // two or more peaks proves that those tms belong to different clusters.
                        for (TreeSet<Double> tm : tms) {
                            if (tm.size() > 1) {
                                
                                // This sample has more than one peak
                                
                                Iterator<Double> it = tm.iterator();                            
                                // last and current step through each pair of neighbouring tms
                                // within this one call, in ascending order.
                                double last = it.next();
                                while (it.hasNext()) {
                                    double current = it.next();
                                    // A divider already separates last and current when the
                                    // smallest divider above last is no greater than the largest
                                    // divider below current, meaning some divider d has last < d <
                                    // current. Because the infinities are always present, both
                                    // lookups return a value for any finite tm.
                                    if (!(divs.higher(last) != null &&
                                            divs.lower(current) != null &&
                                            divs.higher(last) <= divs.lower(current)) ) {
                                        
                                        // No divider between these peaks yet: put one in the
                                        // middle of the widest gap between any peaks in between
                                        double best = (last + current) / 2.0;
                                        // Worked example: call A has peaks 75 and 85, call B has
                                        // 80, so allPeaks is {75, 80, 85}. Scanning A's pair
                                        // visits 75, 80, 85: the gap 75 to 80 has width 5 and sets
                                        // best to 77.5, while 80 to 85 is also 5 but not strictly
                                        // wider, so ties keep the lower gap and 77.5 is added.
                                        double bestWidth = 0;
                                        double tmpLast = last;
                                        // The scan walks up through allPeaks from last to current,
                                        // and last is reused as the lower end of each gap; this is
                                        // harmless because last is reset to current once the scan
                                        // ends.
                                        while (tmpLast <= current) {
                                            if (tmpLast - last > bestWidth) {
                                                bestWidth = tmpLast - last;
                                                best = (tmpLast + last) / 2.0;
                                            }                                       
                                            
                                            last = tmpLast;
                                            Double higher = allPeaks.higher(tmpLast);
                                            // If no peak lies above the one just reached, the top
                                            // of allPeaks has been passed; otherwise the loop
                                            // condition stops the scan once it moves beyond
                                            // current.
                                            if (higher == null) {
                                                break;
                                            }
                                            tmpLast = higher;
                                        }
                                        // When no other peak lies strictly between last and
                                        // current, the only gap is last to current and best ends
                                        // up as its midpoint, e.g. 75 and 85 give 80.
                                        divs.add(best);
                                    }
                                    // Moving on to the next pair of this call's peaks; a divider
                                    // added above is already visible to the check for the
                                    // following pair.
                                    last = current;
                                }
                            }
                        }

                        // The TreeSet is copied into a list in ascending order, e.g. negative
                        // infinity, 77.5, positive infinity for the example above.
                        return new ArrayList<Double>(divs);
                    }
                });
    }

    /**
     * Make a view of the calls in the given analysis reference, using
     * dividers calculated from the calls to separate them into groups.
     * 
     * @param analysisRef reference to the {@link MeltAnalysisAutoStd}
     * @param selectionProp Currently selected wells. Can be null
     */
    public static MultiSelectionListTableView makeCallView(
            final Reference<? extends MeltAnalysisAutoStd> analysisRef,
            Prop<SelectionSet<HierarchyID<Integer>>> selectionProp) {
        
        // The wells reference is only passed on to makeDividers in this overload; the table itself
        // is built by the three-argument overload.
        final Reference<CList<Well>> wells = 
            PathPropBuilder.listFromRef(Well.class, analysisRef)
                .via(MeltAnalysisAutoStd.toExperiment)
                .via(Experiment.toSampleData)
                .toRef(SampleData.toWells);
        
        // A missing selection is replaced by a new, empty HierarchySelectionSet, so the table
        // always has a selection prop to bind to.
        if (selectionProp == null) {
            selectionProp = Props.create(HierarchySelectionSet.class, "wellIndicesProp", //$NON-NLS-1$
                    new HierarchySelectionSet());
        }
        
        // Dividers are derived from the analysis's own calls here, so callers without their own
        // divider list still get grouped rows.
        final Prop<CList<Double>> dividers = makeDividers(wells,
                PathPropBuilder.listFromRef(MeltCallAutoStd.class, analysisRef)
                .toRef(MeltAnalysisAutoStd.toCalls));
        
        return makeCallView(analysisRef, selectionProp, dividers);
    }
    
    /**
     * Make a view of the calls in the given analysis reference, using the
     * given dividers to separate the calls into groups.
     * 
     * @param analysisRef reference to the {@link MeltAnalysisAutoStd}
     * @param selectionProp Currently selected wells. Can be null.
     * @param dividers tm values to use to separate calls into groups.
     */
    public static MultiSelectionListTableView makeCallView(
            final Reference<? extends MeltAnalysisAutoStd> analysisRef, 
            Prop<SelectionSet<HierarchyID<Integer>>> selectionProp,
            final Prop<CList<Double>> dividers) {
        
        final Reference<CList<Well>> wells = 
            PathPropBuilder.listFromRef(Well.class, analysisRef)
                .via(MeltAnalysisAutoStd.toExperiment)
                .via(Experiment.toSampleData)
                .toRef(SampleData.toWells);
        
        if (selectionProp == null) {
            selectionProp = Props.create(HierarchySelectionSet.class, "wellIndicesProp", //$NON-NLS-1$
                    new HierarchySelectionSet());
        }
               
        final Reference<CList<MeltCallAutoStd>> calls =
            PathPropBuilder.listFromRef(MeltCallAutoStd.class, analysisRef)
                .toRef(MeltAnalysisAutoStd.toCalls);
        
        // Thresholds come from the melt settings through ReadOnlyProcessor.get() and go, together
        // with the dividers, into the row view that builds each call's columns.
        final Prop<CList<HThreshold>> hThresholdsRef =
            PathPropBuilder.listFromRef(HThreshold.class, "thresholds", //$NON-NLS-1$
                    analysisRef,
                    ReadOnlyProcessor.get())
                .via(MeltAnalysisAutoStd.toMeltSettings)
                .to(HMeltAnalysisSettingsAutoStd.toHThresholds);
        
        MeltCallRowViewAutoStd innerRowView = new MeltCallRowViewAutoStd(hThresholdsRef, dividers);
        // Each row of this model is one call, in the same order as the wells, which keeps its rows
        // lined up with the other models joined below.
        ListTableModel<MeltCallAutoStd> callsModel = new ListTableModel<MeltCallAutoStd>(calls, innerRowView);
        
        // Target selected in the settings, used for the well types columns
        Prop<PCRTarget> target = 
            PathPropBuilder.fromRef(PCRTarget.class, analysisRef).via(MeltAnalysisAutoStd.toMeltSettings).to(MeltAnalysisSettingsAutoStd.toTarget);
        
        Reference<Layout> layoutProp = 
           PathPropBuilder.fromRef(Layout.class, analysisRef)
               .via(MeltAnalysisAutoStd.toExperiment)
               .via(Experiment.toRun)
               .toRef(Run.toLayout);
        
        Prop<Integer> deviceWellsProp =
            PathPropBuilder.fromRef(Integer.class, analysisRef)
                .via(MeltAnalysisAutoStd.toExperiment)
                .via(Experiment.toRun)
                .via(Run.toSummary)
                .to(DeviceSummary.toWellCount);
        
        // The position column is worked out from the run layout and the device well count, the
        // same pair the graph tooltips use.
        ListTableModel<?> positionModel = PCRViewUtils.buildPositionModel(layoutProp, deviceWellsProp);
            
        // Index column model over the wells; PCR.showIndexColumn() decides whether it contributes
        // a column, which is why ResultsColumnLayout counts columns differently in the two cases.
        ListTableModel<Well> indexModel = new ListTableModel<Well>(
                wells.value(),
                new BeanRowView<Well>(new Well()), PCR.showIndexColumn(), Messages.getString("MeltAnalysisViewFactoryAutoStd.number_hash"), 1); //$NON-NLS-1$
        
        // Exclusions are read from the melt settings' exclusion list, so this column follows the
        // exclusions that the buttons in makeView edit.
        Reference<CList<AnalysisExclusion>> exclusions =
                PathPropBuilder.listFromRef(AnalysisExclusion.class, analysisRef)
                    .via(MeltAnalysisAutoStd.toMeltSettings)
                    .via(MeltAnalysisSettingsAutoStd.toExclusions)
                    .toRef(AnalysisExclusionList.toExclusions);
        ListTableModel<AnalysisExclusion> exclusionsModel = 
                new ListTableModel<AnalysisExclusion>(
                        exclusions, new BeanRowView<AnalysisExclusion>(new AnalysisExclusionDefault()));
        
        // The calculation reruns when the selected target changes and yields a list of zero or one
        // target: empty when none is selected, otherwise just that target, for the well types
        // columns.
        Calculation<List<PCRTarget>> getTarget = BuildCalculation.on(target).returning(new Source<List<PCRTarget>>() {
            @Override
            public List<PCRTarget> get() throws NoInstanceAvailableException {
                List<PCRTarget> toReturn = new ArrayList<PCRTarget>(1);
                PCRTarget tar = target.get();
                if (tar != null) {
                    toReturn.add(tar);
                }
                return toReturn;
            }
        });
        
        // The well types model gets wells plus the one-target list, so its columns follow the
        // target chosen in the settings.
        ListTableModel<Well> wellTypesModel = 
            SampleDataDefaultViewFactory.makeWellTypesTableModel(
                wells, ListPropDefault.calculated(PCRTarget.class, "selectedTargetAsList", getTarget)); //$NON-NLS-1$
        
        // The models are joined in this order and ResultsColumnLayout addresses columns by their
        // number in the joined model, so changing this order changes which column each layout
        // entry sizes.
        List<TableModel> parts = new LinkedList<TableModel>();
        parts.add(exclusionsModel);
        parts.add(positionModel);
        parts.add(indexModel);
        parts.add(wellTypesModel);
        parts.add(callsModel);
        
        ColumnCompositeTableModel composite = new ColumnCompositeTableModel(parts);
        
        
        // The table is bound to selectionProp, which in makeView is the selection shared with the
        // graphs and plates.
        final MultiSelectionListTableView callView = new MultiSelectionListTableView(composite, selectionProp, new ResultsColumnLayout(), true);
        // Positions are drawn with a plain table cell renderer, and the well columns get the
        // renderers SampleDataDefaultViewFactory sets for them.
        callView.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
        SampleDataDefaultViewFactory.setRenderersForWells(callView);
        // Double cells use two decimals, e.g. 78.456 is shown as 78.46.
        callView.setDefaultRenderer(Double.class, new FormattedNumberListCellRenderer(true, new DecimalFormat("0.00"))); //$NON-NLS-1$
        return callView;        
    }    
    
    /**
     * Make a view corresponding to a given
     * analysis reference.
     * 
     * @param analysisRef reference to the {@link MeltAnalysisAutoStd}
     */
    public static JView makeView(final Reference<? extends MeltAnalysisAutoStd> analysisRef) {
        
        // Each child view made below is added to this list, which ends up in the returned
        // viewWithTask together with the split pane.
        final List<View> subViews = new LinkedList<View>();
        
        final Reference<CList<MeltCallAutoStd>> calls =
                PathPropBuilder.listFromRef(MeltCallAutoStd.class, analysisRef)
                    .toRef(MeltAnalysisAutoStd.toCalls);
        final Reference<CList<Well>> wells = 
               PathPropBuilder.listFromRef(Well.class, analysisRef)
                   .via(MeltAnalysisAutoStd.toExperiment)
                   .via(Experiment.toSampleData)
                   .toRef(SampleData.toWells);
        
        // The one selection prop shared by the call table, both curve graphs, the sampling graph,
        // both plate panels, the scroll tracker, the exclusion buttons and the settings views.
        final Prop<SelectionSet<HierarchyID<Integer>>> wellIndicesProp = Props.create(HierarchySelectionSet.class, "wellIndicesProp", new HierarchySelectionSet());        //$NON-NLS-1$
        
        Reference<Layout> layoutProp = 
            PathPropBuilder.fromRef(Layout.class, analysisRef)
                .via(MeltAnalysisAutoStd.toExperiment)
                .via(Experiment.toRun)
                .toRef(Run.toLayout);
        
        Prop<Integer> deviceWellsProp =
            PathPropBuilder.fromRef(Integer.class, analysisRef)
                .via(MeltAnalysisAutoStd.toExperiment)
                .via(Experiment.toRun)
                .via(Run.toSummary)
                .to(DeviceSummary.toWellCount);
        
        // The settings prop is used by makeGraph's tasks for the y axis title; settingsRef below
        // is the reference form that the settings views need.
        Prop<HMeltAnalysisSettingsAutoStd> settings =
            PathPropBuilder.fromRef(HMeltAnalysisSettingsAutoStd.class, analysisRef)
            .to(MeltAnalysisAutoStd.toMeltSettings);
        
        // Editable path to the stored clustering flag, shared by the settings views and both
        // graphs so they follow the same choice.
        final Prop<Boolean> useThresholds = 
            PathPropBuilder.editableFromRef(Boolean.class, analysisRef)
                .via(MeltAnalysisAutoStd.toMeltSettings)                
                .to(MeltAnalysisSettingsAutoStd.toUseThresholdsForClustering);            
        
        Reference<HMeltAnalysisSettingsAutoStd> settingsRef =
            PathPropBuilder.fromRef(HMeltAnalysisSettingsAutoStd.class, analysisRef)
                .toRef(MeltAnalysisAutoStd.toMeltSettings);
        
        // The experiment's target list is handed to the settings views.
        final Prop<CList<PCRTarget>> targetsProp = Props.listFromRef(PCRTarget.class, analysisRef)
            .via(MeltAnalysisAutoStd.toExperiment)
            .via(Experiment.toSampleData)
            .to(SampleData.toTargets);
        
        // The settings views also receive the calls and the shared selection; their thresholds
        // reference is later used by the movable threshold editor on the peak graph.
        final MeltAnalysisSettingsViewsAutoStd settingsViews = new MeltAnalysisSettingsViewsAutoStd(
                settingsRef,
                targetsProp,
                useThresholds,
                calls,
                analysisRef,                
                wellIndicesProp);
        
        // Dividers are computed once and shared by the call table and the tm plate panel, so both
        // split peaks into the same groups.
        final Prop<CList<Double>> dividers = makeDividers(wells, calls);
        
        final MultiSelectionListTableView callView = makeCallView(
                analysisRef, wellIndicesProp, dividers);
        callView.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
        SampleDataDefaultViewFactory.setRenderersForWells(callView);
        callView.setDefaultRenderer(Double.class, new FormattedNumberListCellRenderer(true, new DecimalFormat("0.00"))); //$NON-NLS-1$
        subViews.add(callView);
               
        // Problems come from the analysis itself and feed both the problem table and the problems
        // summary used as that card's label.
        Reference<CList<Problem>> problems = 
                PathPropBuilder.listFromRef(Problem.class, analysisRef)
                    .toRef(Analysis.toProblems);
        // Each problem row is rendered as an icon with HTML text; the header is removed and rows
        // are 48 pixels tall.
        TableRowViewDirect<Problem> problemInnerView = new TableRowViewDirect<Problem>(Problem.class, Messages.getString("MeltAnalysisViewFactoryAutoStd.problem")); //$NON-NLS-1$
        final ListTableView<Problem> problemView = new ListTableView<Problem>(problems, problemInnerView);
        problemView.setDefaultRenderer(Problem.class, new IconAndHTMLCellRenderer(ProblemRenderer.get()));
        problemView.removeHeader();
        problemView.setRowHeight(48);
        subViews.add(problemView);
        // The 10 by 10 preferred size keeps the scroll pane's requested size small, so it takes
        // the space its card gives it.
        JScrollPane problemScrollPane = new JScrollPane(problemView.getComponent());
        problemScrollPane.setPreferredSize(new Dimension(10, 10));
        
        // Here smoothing starts on; the three flags are shared by both graphs below, and each
        // graph only reads the flags that apply to its kind of curve.
        Prop<Boolean> raw = Props.editable("displayRaw", true); //$NON-NLS-1$
        Prop<Boolean> smooth = Props.editable("displaySmooth", true); //$NON-NLS-1$
        Prop<Boolean> displayPeaks = Props.editable("displayPeaks", true); //$NON-NLS-1$        

        // false gives the melt graph of raw and smoothed curves; its task is kept in graphA for
        // the returned view.
        Pair<ScatterGraphView<HierarchyID<Integer>>, Task> graphA =
                makeGraph(calls.value(), 
                        wells.value(), wellIndicesProp, false, 
                        raw, smooth, displayPeaks, useThresholds,
                        layoutProp.value(), deviceWellsProp, settings);
        final ScatterGraphView<HierarchyID<Integer>> graphView = graphA.a();
        subViews.add(graphView);
        
        // true gives the differentiated graph with peak markers, which also carries the threshold
        // editor and the peak checkbox.
        Pair<ScatterGraphView<HierarchyID<Integer>>, Task> graphB =
                makeGraph(calls.value(), 
                        wells.value(), wellIndicesProp, true, 
                        raw, smooth, displayPeaks, useThresholds,
                        layoutProp.value(), deviceWellsProp, settings);
        
        final ScatterGraphView<HierarchyID<Integer>> graphView2 = graphB.a();
        subViews.add(graphView2);
        
        // Draw a movable threshold line for thresholds on the differentiated graph
        MoverEditor<HierarchyID<Integer>> thresholdsAndBounds = 
            new MoverEditor<HierarchyID<Integer>>(graphView2.getDataSource().settings(),
                    settingsViews.getHThresholdsReference(),
                    "threshold", PCR.settings().canEditAnalysisSettings()); //$NON-NLS-1$
        // The constructor already gets the edit permission; editing is switched off again here
        // when the user may not edit analysis settings.
        if (!PCR.settings().canEditAnalysisSettings()) {
            thresholdsAndBounds.enableEditing(false);
        }
        
        // One HThresholdMover instance is registered for both HThresholdDefault and MeltPeakRegion
        // objects, so both kinds of line are dragged the same way.
        HThresholdMover mover = new HThresholdMover(true);
        thresholdsAndBounds.setMover(HThresholdDefault.class, mover);
        thresholdsAndBounds.setMover(MeltPeakRegion.class, mover);
        // The editor is registered under the id threshold, the same id the edit button and the
        // active overlay setting use below.
        graphView2.add("threshold", thresholdsAndBounds, thresholdsAndBounds); //$NON-NLS-1$
        
        if (PCR.settings().canEditAnalysisSettings()) {
            // Only users who may edit settings get the edit-threshold button, and for them the
            // threshold overlay is made the active one straight away.
            ButtonHandler xHandler = new ButtonHandler(5);
            graphView2.addButton("threshold", xHandler,  //$NON-NLS-1$
                    new ButtonOverlay(xHandler, PCRIcons.getImage(IconFactory.IconSize.SMALL, "pcr", "edit-h-threshold"))); //$NON-NLS-1$ //$NON-NLS-2$
            ((GraphSettings)graphView2.getDataSource().settings().get()).active().set("threshold"); //$NON-NLS-1$
        }
        // Pattern showing the samples on the plate
        JPanel plateClusterPanel = makePlateSamplePanel(subViews, layoutProp, wellIndicesProp, wells);
        
        // The tm plate panel gets an editable thresholds path from the melt settings, separate
        // from the read-only one used by the call table.
        JPanel plateTmPanel = makePlateTmPanel(subViews, analysisRef, dividers, layoutProp, wellIndicesProp, calls, deviceWellsProp,
                PathPropBuilder.listFromRef(HThreshold.class, analysisRef).via(MeltAnalysisAutoStd.toMeltSettings).to(MeltAnalysisSettingsAutoStd.toHThresholds));
               
        // The export button and copy keys act on the call table component with TAControl.EXPORTER.
        PCR.ExportButton exportBtn = PCR.exportButtonAndCopyKeysFor(callView.getComponent(), TAControl.EXPORTER);
        final Prop<CList<AnalysisExclusion>> exclusions = PathPropBuilder.listFromRef(AnalysisExclusion.class, analysisRef)
            .via(MeltAnalysisAutoStd.toMeltSettings)
            .via(MeltAnalysisSettingsAutoStd.toExclusions)
            .to(AnalysisExclusionList.toExclusions);
        
        // Both buttons work on the shared selection and the exclusion list; true makes the
        // selected wells exclusions and false makes them inclusions.
        JButton btnSelectedAsExclusion = PCR.exclusionBySelectionButton(wellIndicesProp, exclusions, true);
        JButton btnSelectedAsInclusion = PCR.exclusionBySelectionButton(wellIndicesProp, exclusions, false);
        
        // Column reordering is switched off, so the on-screen column order stays the one
        // ResultsColumnLayout sets.
        callView.getComponent().getTableHeader().setReorderingAllowed(false);
        JScrollPane callScrollPane = new JScrollPane(callView.getComponent());
        // The tracker is given the wells, the shared selection, the scroll pane and the table's
        // row sorter to scroll the table to selected wells.
        ScrollingItemTracker<?> trackedScroll = 
                new ScrollingItemTracker<>(wells, wellIndicesProp, callScrollPane, callView.getComponent().getRowSorter());
        subViews.add(trackedScroll);
                
        JPanel resultsPanel = PCRViewUtils.buildTableTrackerExport(callScrollPane, trackedScroll.getComponent(), btnSelectedAsExclusion,
                btnSelectedAsInclusion, exportBtn);
        
        // Three result cards in order: the table with its buttons, samples on the plate, and tm on
        // the plate.
        List<CardComponent> resultsCardList = new ArrayList<CardComponent>();
        resultsCardList.add(new CardComponent(resultsPanel, Messages.getString("MeltAnalysisViewFactoryAutoStd.results_as_table")));   //$NON-NLS-1$
        resultsCardList.add(new CardComponent(plateClusterPanel, Messages.getString("MeltAnalysisViewFactoryAutoStd.samples_as_plate")));      //$NON-NLS-1$
        resultsCardList.add(new CardComponent(plateTmPanel, Messages.getString("MeltAnalysisViewFactoryAutoStd.tm_as_plate")));      //$NON-NLS-1$
        
        CardsBuilderComponent resultsCards = CardsBuilder.build(resultsCardList);
        
        // The problems summary view is built from the current problems list value and also used as
        // the label of the problems card.
        JView problemsSummaryView = ProblemsSummaryViewFactory.makeView(problems.value());
        subViews.add(problemsSummaryView);
        
        // Graph cards run peaks, then melt, then GCV when enabled, then problems, so the
        // differentiated graph is shown first.
        List<CardComponent> graphViews = new ArrayList<CardComponent>();
        // Peaks first
        graphViews.add(new CardComponent(graphView2.getComponent(), Messages.getString("MeltAnalysisViewFactoryAutoStd.peaks")));    //$NON-NLS-1$
        graphViews.add(new CardComponent(graphView.getComponent(), Messages.getString("MeltAnalysisViewFactoryAutoStd.melt"))); //$NON-NLS-1$
        
        // The GCV sampling graph is only built and shown when god mode is on; its card label is a
        // literal string, not a message key.
        if (PCR.godModeEnabled()) {
            ScatterGraphView<HierarchyID<Integer>> lambdaGraph = makeSamplingGraph(calls.value(), wellIndicesProp, 
                    wells.value());
            subViews.add(lambdaGraph);
            graphViews.add(new CardComponent(lambdaGraph.getComponent(), "GCV"));            
        }
        
        graphViews.add(new CardComponent(problemScrollPane, problemsSummaryView.getComponent()));
                
        // The raw and smooth checkboxes edit the shared flags and are placed on the melt graph,
        // where those flags take effect.
        JComponent rawAndSmooth = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        rawAndSmooth.add(BooleanPropCheckboxEditor.create(
                raw,
                Props.create("Raw", Messages.getString("MeltAnalysisViewFactoryAutoStd.raw"))).getComponent()); //$NON-NLS-1$ //$NON-NLS-2$
        rawAndSmooth.add(BooleanPropCheckboxEditor.create(
                smooth,
                Props.create("Smooth", Messages.getString("MeltAnalysisViewFactoryAutoStd.smooth"))).getComponent()); //$NON-NLS-1$ //$NON-NLS-2$
        
        // The peak checkbox sits on the differentiated graph, the only one whose calculation reads
        // the peaks flag.
        JComponent peak = new JPanel(new FlowLayout(FlowLayout.LEFT, 2, 0));
        peak.add(BooleanPropCheckboxEditor.create(
                displayPeaks,
                Props.create("Peaks", Messages.getString("MeltAnalysisViewFactoryAutoStd.peaks"))).getComponent()); //$NON-NLS-1$ //$NON-NLS-2$
        
        
        graphB.a().addComponent(peak);
        
        graphA.a().addComponent(rawAndSmooth);
        
        
        
        // The graph cards are built with null for the two middle arguments and 0 for the last.
        CardsBuilderComponent graphs = CardsBuilder.build(graphViews, null, null, 0);
        
        // The settings component is only placed into the split when the user may edit analysis
        // settings.
        JComponent settingsViewComp = settingsViews.getMainView().getComponent();
        
        JSplitPane split;
        
        // The settings pane is only shown to users who can edit the analysis settings
        if (!PCR.settings().canEditAnalysisSettings()) {
            // Without edit rights the split has two panes, graphs and results, divided at 0.5.
            split = ViewUtils.make2Panes(
                    graphs, resultsCards,
                    PCR.splitPanesEnabled(), 0.5);
        } else {
            // With edit rights the settings pane is added first, giving three panes with both
            // divider positions at 0.5.
            split = ViewUtils.make3Panes(
                    settingsViewComp, graphs, resultsCards,
                    PCR.splitPanesEnabled(), 0.5, 0.5);
        }
       
        // Both axis-title tasks are wrapped in SynchronousTaskExecutors and handed over with the
        // view, so the titles follow the negateDerivative setting.
        return new viewWithTask(subViews, split, false, 
              Arrays.asList(new SynchronousTaskExecutor(graphA.b()), new SynchronousTaskExecutor(graphB.b())));
        
    }

    /**
     * Make the panel showing the tm of the selected peak area
     * for each well on the plate, with its range settings.
     */
    private static JPanel makePlateTmPanel(
            final List<View> subViews, 
            final Reference<? extends MeltAnalysisAutoStd> analysisRef,     
            final Prop<CList<Double>> dividers,
            final Reference<Layout> layoutProp,
            final Prop<? extends CCollection<Integer>> wellIndicesProp,
            final Reference<CList<MeltCallAutoStd>> calls,
            final Prop<Integer> deviceWellsProp,
            final Prop<CList<HThreshold>> hThresholdsRef) {
        
        // Select automatic or manual range
        final Reference<ManualRange> tmsToDisplay =
            PathPropBuilder.fromRef(ManualRange.class, analysisRef).via(MeltAnalysisAutoStd.toViewSettings).toRef(MeltAnalysisViewSettingsAutoStd.toManualTmRange);
        // The prop inside the manual range reference is read directly by the scale and manual-mode
        // calculations below.
        Prop<ManualRange> manualRangeRef = tmsToDisplay.value();
        // Editor limited to the min and max fields of the stored manual range.
        BeanEditor manualRangeEditor =
                BeanEditor.create(tmsToDisplay, Arrays.asList("min", "max"));  //$NON-NLS-1$//$NON-NLS-2$
        subViews.add(manualRangeEditor);
        
        // Checkbox bound to the auto flag of the stored manual range, labelled with a localised
        // name.
        BooleanPropCheckboxEditor autoRangeEditor = 
                BooleanPropCheckboxEditor.create(
                PathPropBuilder.editableFromRef(Boolean.class, analysisRef)
                .via(MeltAnalysisAutoStd.toViewSettings)
                .via(MeltAnalysisViewSettingsAutoStd.toManualTmRange)
                .to(ManualRange.toAuto),
                Props.create("autoName", //$NON-NLS-1$
                        PropUtils.localisedName(MeltAnalysisViewFactoryAutoStd.class, "tmAutoRange"))); //$NON-NLS-1$
        subViews.add(autoRangeEditor);
        
        // Choose the peak that will be shown on the plate
        final Prop<CList<HThreshold>> peaks = 
            Props.calculatedListOn(HThreshold.class, "peaks", dividers, hThresholdsRef).returning(new Source<List<HThreshold>>() { //$NON-NLS-1$
                @Override
                public List<HThreshold> get() throws NoInstanceAvailableException {
                    // Manual thresholds from the settings, when there are any, are used as the
                    // peak areas as they stand; otherwise areas are built from the dividers.
                    if (hThresholdsRef == null ||
                            hThresholdsRef.get() == null ||
                            hThresholdsRef.get().isEmpty()) {
                        // One area per pair of neighbouring dividers: dividers negative infinity,
                        // 77.5, positive infinity give two areas, from negative infinity to 77.5
                        // and from 77.5 to positive infinity, each with negative infinity as its
                        // last argument.
                        List<HThreshold> peaks = new LinkedList<HThreshold>();
                        Double lastDiv = null;
                        for (Double div : dividers.get()) {
                            if (lastDiv != null) {
                                peaks.add(new HThresholdDefault(Messages.getString("MeltAnalysisViewFactoryAutoStd.default_peak_name"), lastDiv, div, Double.NEGATIVE_INFINITY)); //$NON-NLS-1$
                            }
                            lastDiv = div;
                        }
                        return peaks;
                    } else {
                        return hThresholdsRef.get();
                    }
                }
            });
        
            // The combo lists the peak areas and its selection becomes the area whose tms are
            // coloured on the plate.
            ListComboView<HThreshold> peakCombo = 
            ListComboView.create(peaks, HThreshold.class, true, true);
        subViews.add(peakCombo);
        final Prop<HThreshold> selectedPeak = peakCombo.getReference().selection();

        // Range options
        Prop<String> rangeOptionRef =
                PathPropBuilder.editableFromRef(String.class, analysisRef).via(MeltAnalysisAutoStd.toViewSettings)
                .via(MeltAnalysisViewSettingsAutoStd.toManualTmRange)
                .to(ManualRange.toType);
        
        // The options list is filled from rangeOptionsListContents; the position of the stored
        // type in that list decides which range is used.
        Prop<CList<String>> rangeOptionsList =
                Props.createList(String.class, "rangeOptionsList", MeltAnalysisViewSettingsAutoStd.rangeOptionsListContents); //$NON-NLS-1$
        final ListComboView<String> rangeOptions =  ListComboView.create( String.class, rangeOptionsList, rangeOptionRef);

        
        // One translated label per option, looked up by its position i through the message key
        // range_option_i.
        final List<String> rangeOptionsTranslationsList = new ArrayList<String>();
        for (int i = 0; i < MeltAnalysisViewSettingsAutoStd.rangeOptionsListContents.size(); ++i) {
            rangeOptionsTranslationsList.add(com.norratro.pcr.analysis.melt.auto.std.impl.Messages.getString("MeltAnalysisViewSettingsAutoStd.range_option_" + i)); //$NON-NLS-1$
        }   
        
        
        // The renderer swaps each option's raw value for its translation, found by the value's
        // position in rangeOptionsListContents; values not in that list keep the default text.
        rangeOptions.getComponent().setRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value,
                    int index, boolean isSelected, boolean cellHasFocus) {
                Component toReturn = super.getListCellRendererComponent(list, value, index,
                        isSelected, cellHasFocus);
                if (toReturn instanceof JLabel) {            
                    int valueIndex = MeltAnalysisViewSettingsAutoStd.rangeOptionsListContents.indexOf(value);
                    if (valueIndex > -1 && valueIndex < rangeOptionsTranslationsList.size()) {
                        ((JLabel)toReturn).setText(rangeOptionsTranslationsList.get(valueIndex));
                    }
                }            
                return toReturn;
            }
        });

        subViews.add(rangeOptions);
                
        // The range 50 to 100 is used whenever no real range can be worked out.
        final Vec defaultScale = Vecs.xy(50, 100);
        
        // Plain auto range: the bounds of the selected peak area, recalculated when the selection
        // or the analysis changes.
        Calculation<Vec> autoScaleCalc = 
            BuildCalculation.on(selectedPeak, analysisRef).returning(new Source<Vec>() {

                @Override
                public Vec get() throws NoInstanceAvailableException {
                    // The default range is kept while the analysis is missing, not yet up to date,
                    // or no peak area is selected.
                    Prop<? extends MeltAnalysisAutoStd> analysis = analysisRef.value();
                    if (analysis == null) {
                        return defaultScale;
                    }
                    
                    MeltAnalysisAutoStd analysisObject = analysis.get();
                    if (analysisObject == null) {
                        return defaultScale;
                    }
                    
                    if (!AnalysisState.UP_TO_DATE.equals(analysisObject.state().get())) {
                        return defaultScale;
                    }
                                       
                    if (selectedPeak.get() == null) {
                        return defaultScale;
                    }
                    
                    // e.g. a selected area from 70 to 85 gives the range 70 to 85.
                    return Vecs.xy(selectedPeak.get().minX().get(), selectedPeak.get().maxX().get());
                }
            });
        
        // Narrow the range to the tms of the selected wells' peaks inside the selected
        // peak area, falling back to the whole peak area when there are none.
        Calculation<Vec> autoScaleCalc2 = 
                BuildCalculation.on(
                        selectedPeak, calls, wellIndicesProp, analysisRef)
                        .returning(new Source<Vec>() {

            @Override
            public Vec get() throws NoInstanceAvailableException {
                // The same guards as autoScaleCalc, so both auto ranges fall back to the default
                // range in the same cases.
                Prop<? extends MeltAnalysisAutoStd> analysis = analysisRef.value();
                if (analysis == null) {
                    return defaultScale;
                }
                
                MeltAnalysisAutoStd analysisObject = analysis.get();
                if (analysisObject == null) {
                    return defaultScale;
                }
                
                if (!AnalysisState.UP_TO_DATE.equals(analysisObject.state().get())) {
                    return defaultScale;
                }
                                   
                if (selectedPeak.get() == null) {
                    return defaultScale;
                }
                
                // low and high bound the selected area; only peak tms inside them can narrow the
                // range.
                double low = selectedPeak.get().minX().get();
                double high = selectedPeak.get().maxX().get();
                
                // The bounds start inverted, so any tm found replaces both, and infinities left
                // over show that nothing was found.
                double newLow = Double.POSITIVE_INFINITY;
                double newHigh = Double.NEGATIVE_INFINITY;
                                
                // A call's position in the calls list is its well index and is checked against the
                // shared selection.
                int wellIndex = 0;
                for (MeltCallAutoStd call : calls.value().get()) {
                    if (wellIndicesProp.get().contains(wellIndex)) {
                        
                        CList<DetailedMeltPeak> peakList = call.meltPeaksAuto().get();
                        
                        // Calls with thresholds use their thresholded peaks, other calls their
                        // automatic peaks.
                        if (call.thresholds().get() != null &&
                                !call.thresholds().get().isEmpty()) {
                            peakList = call.meltPeaksThresholded().get();
                        }
                        
                        for (DetailedMeltPeak peak : peakList) {
                            if (peak != null) {
                                double peakTm = peak.getPeak().x();
                                // Worked example: area 70 to 90 and selected wells with peaks at
                                // 72, 80 and 95; 95 is outside, so the range becomes 72 to 80.
                                if (peakTm >= low && peakTm <= high) {
                                    newLow= Math.min(newLow, peakTm);
                                    newHigh = Math.max(newHigh, peakTm);
                                }
                            }
                        }
                    }
                    wellIndex++;
                }
                
                // With no selected well, or no peak inside the area, the range falls back to the
                // whole area.
                if (Double.isInfinite(newLow) ||
                        Double.isInfinite(newHigh) ||
                        Double.isNaN(newLow) ||
                        Double.isNaN(newHigh)) {
                    // Nothing found, revert to original
                    return Vecs.xy(
                            selectedPeak.get().minX().get(),
                            selectedPeak.get().maxX().get());
                }
                
                return Vecs.xy(newLow, newHigh);                 
            }
        });
        
        // Each calculation is wrapped in a named CalculatedProp so the next calculation can use it
        // as a source.
        CalculatedProp<Vec> autoScale = new CalculatedProp<Vec>(PropName.create(Vec.class, "autoRange"), autoScaleCalc); //$NON-NLS-1$
        CalculatedProp<Vec> autoScale2 = new CalculatedProp<Vec>(PropName.create(Vec.class, "autoRange2"), autoScaleCalc2); //$NON-NLS-1$
        
        
        // Choose the manual/auto/insideAuto heat map range
        Calculation<Vec> newScaleCalc = 
                BuildCalculation.on(autoScale, autoScale2, manualRangeRef).returning(new Source<Vec>() {

            @Override
            public Vec get() throws NoInstanceAvailableException {
                // A null manual range falls back to the default range 50 to 100.
                ManualRange manualRange = manualRangeRef.get();
                if (manualRange == null) {
                    return defaultScale;
                }
                
                // The stored type chooses by its position in rangeOptionsListContents: the first
                // option uses the manual min and max, the second the whole peak area, the third
                // the narrowed range; any other value gives the default range.
                if (MeltAnalysisViewSettingsAutoStd.rangeOptionsListContents.get(0).equals(manualRange.type().get())) {
                    return Vecs.xy(manualRange.min().get(), manualRange.max().get());
                } else if (MeltAnalysisViewSettingsAutoStd.rangeOptionsListContents.get(1).equals(manualRange.type().get())) {
                    return autoScale.get();
                } else if (MeltAnalysisViewSettingsAutoStd.rangeOptionsListContents.get(2).equals(manualRange.type().get())) {
                    return autoScale2.get();
                }
                return defaultScale;
                
            }
        });
        
        // finalRange drives the colour stamp, the colour bar, the locked range editor and the
        // choice of automatic peak for each well.
        final CalculatedProp<Vec> finalRange = new CalculatedProp<Vec>(PropName.create(Vec.class, "finalScale"), newScaleCalc); //$NON-NLS-1$

        // A ManualRange is rebuilt from finalRange and the current type each time either changes,
        // giving an editor something to display.
        Reference<ManualRange> tempRangeRef = ReferenceDefault.create(new CalculatedProp<ManualRange>(PropName.create(ManualRange.class, "rangeRef"), BuildCalculation.on(finalRange, rangeOptionRef).returning(new Source<ManualRange>() { //$NON-NLS-1$
            @Override
            public ManualRange get() throws NoInstanceAvailableException {                    
                return new ManualRange(finalRange.get().x(), finalRange.get().y(), rangeOptionRef.get());
            }
        })));
        
        // This editor shows the computed min and max and is passed a locked flag set to true.
        BeanEditor tempRangeEditor = BeanEditor.create(tempRangeRef, Arrays.asList("min", "max"), Props.create("locked", true));

        
        // Manual mode is true for a null range, for the first option and for unknown types, and
        // false for the two auto options, matching newScaleCalc.
        Calculation<Boolean> useManualCalc = 
                BuildCalculation.on(manualRangeRef).returning(new Source<Boolean>() {

            @Override
            public Boolean get() throws NoInstanceAvailableException {
                ManualRange manualRange = manualRangeRef.get();
                if (manualRange == null) {
                    return true;
                }
                
                if (MeltAnalysisViewSettingsAutoStd.rangeOptionsListContents.get(0).equals(manualRange.type().get())) {
                    return true;
                } else if (MeltAnalysisViewSettingsAutoStd.rangeOptionsListContents.get(1).equals(manualRange.type().get())) {
                    return false;
                } else if (MeltAnalysisViewSettingsAutoStd.rangeOptionsListContents.get(2).equals(manualRange.type().get())) {
                    return false;
                }
                return true;
            }
        });
        
        CalculatedProp<Boolean> useManual = new CalculatedProp<Boolean>(PropName.create(Boolean.class, "isManual"), useManualCalc); //$NON-NLS-1$
        
        
        // Both hiding views are keyed on useManual with opposite flags and placed in the same form
        // cell, so which editor appears there follows the range option.
        HidingView autoRangeEditorView = new HidingView(useManual, true, manualRangeEditor.getComponent());
        subViews.add(autoRangeEditorView);
        
        HidingView manualRangeEditorView = new HidingView(useManual, false, tempRangeEditor.getComponent());
        subViews.add(manualRangeEditorView);
        
        // Builds one peak or null per call, in call order, for the plate pattern; it reruns when
        // calls, the selected area, the area list, the final range or the well count change.
        Calculation<List<DetailedMeltPeak>> veryNewCall = BuildCalculation.on(
                calls.value(), selectedPeak, peaks, finalRange, deviceWellsProp)
                .returning(new Source<List<DetailedMeltPeak>>() {

                    @Override
                    public List<DetailedMeltPeak> get() throws NoInstanceAvailableException {                        
                        List<DetailedMeltPeak> toReturn = new ArrayList<DetailedMeltPeak>();
                        
                        // Without a selected area the list is padded with nulls up to the device
                        // well count, so every well gets an empty entry.
                        if (selectedPeak.get() == null || peaks.get() == null) {
                            while (toReturn.size() < deviceWellsProp.get()) {
                                toReturn.add(null);
                            }    
                            return toReturn;
                        }
                        
                        // This is the fixed index of the peak we're representing with this selection
                        int selectedPeakIndex = peaks.get().indexOf(selectedPeak.get());  
                        
                        // A selection that is not in the current area list also gives an all-null
                        // list of device size.
                        if (selectedPeakIndex < 0) {
                            while (toReturn.size() < deviceWellsProp.get()) {
                                toReturn.add(null);
                            }                            
                            return toReturn;
                        }
                        
                        // With no calls the list is padded to the device well count; otherwise it
                        // has exactly one entry per call.
                        CList<MeltCallAutoStd> rawCalls = calls.value().get();
                        if (rawCalls == null || rawCalls.isEmpty()) {
                            while (toReturn.size() < deviceWellsProp.get()) {
                                toReturn.add(null);
                            }                            
                        } else {
                            for (MeltCallAutoStd call : rawCalls) {
                                if (call.thresholds().get() != null &&
                                        !call.thresholds().get().isEmpty()) {
                                    DetailedMeltPeak toAdd = null;
                                    // Thresholded calls are matched by area position: the peak at
                                    // the selected area's index, or null if the call has fewer
                                    // thresholded peaks.
                                    if (selectedPeakIndex < call.meltPeaksThresholded().get().size()) {
                                        toAdd = call.meltPeaksThresholded().get().get(selectedPeakIndex);
                                    }
                                    
                                    toReturn.add(toAdd);                               
                                } else {
                                    
                                    // Automatic clusters selected - need to put the peak
                                    // in the correct place. Match it to the tm range
                                    
                                    DetailedMeltPeak toAdd = null;
                                    
                                    // The first automatic peak in list order whose tm lies in
                                    // finalRange is used, e.g. range 72 to 80 and peaks 68, 75, 79
                                    // give 75.
                                    for (DetailedMeltPeak peak : call.meltPeaksAuto().get()) {
                                        if (peak.getPeak().x() >= finalRange.get().x() &&
                                                peak.getPeak().x() <= finalRange.get().y()) {
                                            toAdd = peak;
                                            break;
                                        }
                                    }
                                    
                                    toReturn.add(toAdd);
                                }
                            }
                        }                        
                        

                        return toReturn;
                    }                           
                });

        // The per-well peak list becomes a calculated list prop, wrapped in a reference, for the
        // plate pattern.
        Reference<CList<DetailedMeltPeak>> peakRef = 
                ReferenceDefault.create(
                        ListPropDefault.calculated(DetailedMeltPeak.class, "meltPeaks", veryNewCall)); //$NON-NLS-1$
        // The pattern colours each well's peak with MeltPeakStamp against finalRange and shares
        // the well selection.
        Pattern<DetailedMeltPeak> pattern = new Pattern<DetailedMeltPeak>(layoutProp, new MeltPeakStamp(finalRange), peakRef, wellIndicesProp);
        subViews.add(pattern);
        
        pattern.enableTooltips();
        
        
        // The colour bar labels tms to one decimal, e.g. 77.46 as 77.5, over finalRange, and uses
        // the same colour map as the stamp.
        DecimalFormat format = new DecimalFormat("#.#"); //$NON-NLS-1$
        ColorBar colorBar = new ColorBar(format, finalRange);
        colorBar.colorMap().set(MeltPeakStamp.COLORMAP);
        
        JPanel plate = new JPanel(new BorderLayout());
        plate.add(pattern.getComponent(), BorderLayout.CENTER);
        subViews.add(colorBar);
        plate.add(colorBar.getComponent(), BorderLayout.EAST);
        
        JPanel keyPanel = MeltPeakStamp.makeKey();
        // Five columns and twelve rows: the plate fills column 1 over all rows, and the controls
        // sit in columns 3 to 5.
        FormLayout layout = new FormLayout(
                "fill:10dlu:grow, 7dlu, right:pref, $lcgap, 240px",    //$NON-NLS-1$
                "pref, 3dlu, pref, 5dlu, pref, 3dlu, pref, 3dlu, pref, 5dlu, pref, fill:10dlu:grow"); //$NON-NLS-1$
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        CellConstraints cc = new CellConstraints();
        builder.add(plate, cc.xywh(1, 1, 1, 12));
        builder.addSeparator(Messages.getString("MeltAnalysisViewFactoryAutoStd.peak_area_for_plate_display"), cc.xyw(3, 1, 3)); //$NON-NLS-1$
        builder.add(new JLabel(Messages.getString("MeltAnalysisViewFactoryAutoStd.selected_peak_area")), cc.xy(3, 3)); //$NON-NLS-1$
        builder.add(peakCombo.getComponent(), cc.xy(5, 3));
        builder.addSeparator(Messages.getString("MeltAnalysisViewFactoryAutoStd.tm_display_range"), cc.xyw(3, 5, 3)); //$NON-NLS-1$
        // Both hiding views go into the same cell, row 7 from column 3 across three columns.
        builder.add(autoRangeEditorView.getComponent(), cc.xyw(3, 7, 3));
        builder.add(manualRangeEditorView.getComponent(), cc.xyw(3, 7, 3));
        builder.add(rangeOptions.getComponent(), cc.xy(5, 9));
        builder.add(keyPanel, cc.xyw(3, 11, 3));
        
        // The caller puts this panel in the tm-on-plate card.
        return builder.getPanel();
    }

    /**
     * Make a scatter graph of the sampled values, GCV vs. lambda and
     * the fitted curves for a given set of calls in wells.
     */
    private static ScatterGraphView<HierarchyID<Integer>> makeSamplingGraph(
            final Prop<CList<MeltCallAutoStd>> calls, 
            final Prop<SelectionSet<HierarchyID<Integer>>> selection, 
            final Prop<CList<Well>> wells) {        
        
        // Curves come from the calls' sampled values, with well colours taken from the wells list.
        final CurvesSamplingCalculation calculation =
                new CurvesSamplingCalculation(calls, wells);
        
        // Graph settings share the selection, turn quality on and show the standard message when
        // there is no data.
        GraphSettings<HierarchyID<Integer>> gs =
                new GraphSettings<HierarchyID<Integer>>(selection);
        gs.quality().set(true);
        gs.nullData().set(PCR.standardAnalysisEmptyDataMessage());
        
        ScatterGraphDataSource<HierarchyID<Integer>> graphReference =
                new ScatterGraphDataSourceDefault<HierarchyID<Integer>>(HierarchyID.class, gs, calculation);
        
        final ScatterGraphView<HierarchyID<Integer>> view =
                new ScatterGraphView<HierarchyID<Integer>>(graphReference, true);
        
        ScatterGraphActions.enableZoom(
                graphReference, view);
        PCR.enableSave(graphReference, view);
        
        GraphSettings<HierarchyID<Integer>> graphSettings = graphReference.settings().get();

        // The x axis is the log of lambda, matching the GCV point placed at the log of each call's
        // lambda.
        graphSettings.xStyle().get().axisTitle().set("x=log(\u03bb)"); //$NON-NLS-1$
        graphSettings.yStyle().get().axisTitle().set("GCV"); //$NON-NLS-1$
        // Five percent padding on each end of both axes keeps edge points off the border.
        graphSettings.yAxis().get().paddingMax().set(0.05);
        graphSettings.yAxis().get().paddingMin().set(0.05);
        graphSettings.xAxis().get().paddingMax().set(0.05);
        graphSettings.xAxis().get().paddingMin().set(0.05);
        
        ScatterGraphActions.enableSelect(graphReference, view);
        
        return view;
    }

    /**
     * Make a scatter graph, suitable for plotting raw data, or differentiated data,
     * together with a task that keeps the y axis title in line with the settings
     */
    private static Pair<ScatterGraphView<HierarchyID<Integer>>, Task> makeGraph(
            final Prop<CList<MeltCallAutoStd>> calls,
            Prop<CList<Well>> wells, Prop<SelectionSet<HierarchyID<Integer>>> selection,
            final boolean differentiate,
            final Prop<Boolean> raw,
            final Prop<Boolean> smooth,
            final Prop<Boolean> displayPeaks,
            final Prop<Boolean> useThresholds,
            Prop<Layout> layoutProp, Prop<Integer> wellCount, 
            final Prop<HMeltAnalysisSettingsAutoStd> settings) {        
        
        // The calculation reads all display flags as sources; differentiate is a fixed constructor
        // argument, not a source.
        final CurvesCalculation calculation =
                new CurvesCalculation(calls, wells, differentiate, raw, smooth,
                        displayPeaks, useThresholds);
        
        GraphSettings<HierarchyID<Integer>> gs =
                new GraphSettings<HierarchyID<Integer>>(selection);
        // Quality rendering is on, and the standard empty-data message is shown when the
        // calculation returns no series.
        gs.quality().set(true);
        gs.nullData().set(PCR.standardAnalysisEmptyDataMessage());
                
        final ScatterGraphDataSource<HierarchyID<Integer>> graphReference =
                new ScatterGraphDataSourceDefault<HierarchyID<Integer>>(HierarchyID.class, gs, calculation);
        
        final ScatterGraphView<HierarchyID<Integer>> view =
                new ScatterGraphView<HierarchyID<Integer>>(graphReference, true);
                                                  
        ScatterGraphActions.enableZoom(
                graphReference, view);
        PCR.enableSave(graphReference, view);
        
        GraphSettings<HierarchyID<Integer>> graphSettings = graphReference.settings().get();

        graphSettings.xStyle().get().axisTitle().set(Messages.getString("MeltAnalysisViewFactoryAutoStd.temperature_celsius")); //$NON-NLS-1$
        // The starting y title depends only on differentiate; the task below updates it once
        // settings are known.
        graphSettings.yStyle().get().axisTitle().set(differentiate? Messages.getString("MeltAnalysisViewFactoryAutoStd.delta_f_by_delta_t") : Messages.getString("MeltAnalysisViewFactoryAutoStd.rfu"));                              //$NON-NLS-1$ //$NON-NLS-2$
        graphSettings.yAxis().get().paddingMax().set(0.05);
        graphSettings.yAxis().get().paddingMin().set(0.05);
        
        ScatterGraphActions.enableSelect(graphReference, view);
        
        
        // The task keeps the y title in line with negateDerivative; for a raw graph both branches
        // set the same title.
        final Task task = new Task() {

            @Override
            public void respond(AtomicBoolean changeRunFlag) {
                // If the settings or the flag are not available the title is left unchanged.
                if (settings == null ||
                        settings.get() == null ||
                        settings.get().negateDerivative() == null ||
                        settings.get().negateDerivative().get() == null) {
                    return;
                }
                
                if (settings.get().negateDerivative().get()) {
                    graphReference.settings().get().yStyle().get().axisTitle()
                        .set(differentiate? Messages.getString("MeltAnalysisViewFactoryAutoStd.minus_delta_f_by_delta_t") : Messages.getString("MeltAnalysisViewFactoryAutoStd.rfu"));                                //$NON-NLS-1$ //$NON-NLS-2$

                } else {
                    graphReference.settings().get().yStyle().get().axisTitle()
                                .set(differentiate? Messages.getString("MeltAnalysisViewFactoryAutoStd.delta_f_by_delta_t") : Messages.getString("MeltAnalysisViewFactoryAutoStd.rfu"));                              //$NON-NLS-1$ //$NON-NLS-2$
                }
            }

            // The only source is the settings prop, so the task responds again when the settings
            // change.
            @Override
            public Set<? extends Changeable> getSources() {
                Set<Changeable> sources = new HashSet<Changeable>();
                sources.add(settings);
                return sources;
            }            
        };
        
        
        // Maps a hovered series to its well index and call; the index is the HierarchyID's integer
        // id that the calculation sets.
        Transformer<ScatterData<HierarchyID<Integer>>, Pair<Integer, MeltCallAutoStd>> wellTransform = 
                new Transformer<ScatterData<HierarchyID<Integer>>, Pair<Integer, MeltCallAutoStd>>() {
            
            @Override
            public Pair<Integer, MeltCallAutoStd> transform(
                    ScatterData<HierarchyID<Integer>> from) {
                MeltCallAutoStd wellCall = null;
                CList<MeltCallAutoStd> callList = calls.get();
                if (callList != null) {
                    // A negative id returns null, which gives no tooltip at all.
                    if (from.id().getIntegerID() < 0) {
                        // Return null here so that no tooltip is rendered
                        return null;
                    }
                    // An id beyond the calls list keeps a null call, which later shows an empty
                    // tms cell.
                    if (from.id().getIntegerID() < callList.size()) {                    
                        wellCall = callList.get(from.id().getIntegerID());
                    }
                }
                
                return new Pair<Integer, MeltCallAutoStd>(from.id().getIntegerID(), wellCall);
            }
        };  
        // Tooltip tms use up to two decimals and are separated by spaces, e.g. peaks 78.456 and
        // 85.1 give 78.46 85.1 with a trailing space.
        DecimalFormat format = new DecimalFormat("#.##"); //$NON-NLS-1$
        TextRenderer deltaTextRenderer = TooltipHelp.transformRenderer(wellTransform, 
                Arrays.asList(Messages.getString("MeltAnalysisViewFactoryAutoStd.position"), Messages.getString("MeltAnalysisViewFactoryAutoStd.sample"), Messages.getString("MeltAnalysisViewFactoryAutoStd.tms")),  //$NON-NLS-1$//$NON-NLS-2$
                new Transformer<Pair<Integer, MeltCallAutoStd>, Iterable<Object>>() {                       
                    @Override
                    public Iterable<Object> transform(Pair<Integer, MeltCallAutoStd> from) {
                        List<Object> toReturn = new ArrayList<Object>();                            
                        // Position and sample names are looked up from the well index, using the
                        // layout, well count and wells.
                        toReturn.add(PCR.positionName(from.a(), layoutProp, wellCount));    
                        toReturn.add(PCR.sampleName(from.a(), wells));
                        MeltCallAutoStd call = from.b();
                        if (call == null) {
                            toReturn.add(""); //$NON-NLS-1$
                        } else {
                            String tmList = ""; //$NON-NLS-1$
                            for (DetailedMeltPeak peak : call.meltPeaksAuto().get()) {
                                tmList += format.format(peak.getPeak().x()) + " "; //$NON-NLS-1$
                            }
                            toReturn.add(tmList);
                        }
                        return toReturn;
                    }
                });
        
        // The tooltip renderer gets the position, sample and tms headings and the graph settings.
        ScatterGraphActions.enableTooltips(view, graphReference, new ScatterGraphTooltipRenderer(deltaTextRenderer, gs));
                
        return new Pair<ScatterGraphView<HierarchyID<Integer>>, Task>(view, task);
    }   
    
    /**
     * Make the pattern of samples on the plate
     */
    private static JPanel makePlateSamplePanel(final List<View> subViews, 
            Reference<Layout> layoutProp, 
            Prop<SelectionSet<HierarchyID<Integer>>> selection,
            Reference<CList<Well>> wells) {
        
        // Each well is drawn with WellStamp and shares the selection with the other views.
        Pattern<Well> pattern = 
                new Pattern<Well>(layoutProp, WellStamp.get(), wells, selection); 
       
                subViews.add(pattern);
                
                // Show tooltips when hovering over the plate
                pattern.enableTooltips();
                // The pattern sits on the left of the panel with the target key filling the rest.
                JPanel patternPanel = new JPanel(new BorderLayout());
                patternPanel.add(pattern.getComponent(), BorderLayout.WEST);
                patternPanel.add(WellStamp.makeTargetKey(), BorderLayout.CENTER);
                return patternPanel;
    }    
    
    /**
     * Layout for the columns in the results tab
     */
    private static class ResultsColumnLayout implements ColumnLayout {

        @Override
        public Iterable<ColumnInfo> layout(TableModel fullModel) {
            // Five leading columns, six when the index column is shown; columns beyond that belong
            // to well types and calls.
            int initial = PCR.showIndexColumn()? 6 : 5;
            
            int total = fullModel.getColumnCount();
            // If the model has fewer columns than expected, an empty layout is returned.
            if (total < initial) {
                // There are columns missing
                return new LinkedList<ColumnInfo>();
            }
            // e.g. with the index column and nine columns in total, three trailing columns, 6 to
            // 8, are appended.
            int wellTargetCount = total - initial;
            
            LinkedList<ColumnInfo> layout = new LinkedList<ColumnInfo>();
            
            // Model column 1 is laid out first, then the index column if shown, then notes, then
            // column 0, so display order differs from model order.
            layout.add(new ColumnInfoDefault(1, 60, 60, 60));
            
            if (PCR.showIndexColumn()) {
                layout.add(new ColumnInfoDefault(2, 40, 40, 60));
            }
            
            // Well notes
            layout.add(new ColumnInfoDefault(PCR.showIndexColumn()? 3 : 2, 45, 
                    new TextAreaCellEditor(Messages.getString("MeltAnalysisViewFactoryAutoStd.edit_well_notes")), 
                    new IconAndHTMLCellRenderer(NotableRenderer.get(false))));
            
            // Column 0 is placed after the notes column, with all three numbers set to 40.
            layout.add(new ColumnInfoDefault(0, 40, 40, 40));
            
            layout.add(new ColumnInfoDefault(PCR.showIndexColumn()? 4 : 3, 100, 0, 10000));
            
            
            layout.add(new ColumnInfoDefault(PCR.showIndexColumn()? 5 : 4, 100, 0, 10000));
            
            // Remaining columns
            for (int i = 0; i < wellTargetCount; i++) {
                // Each remaining column gets numbers 100, 0 and 10000, like the two before the
                // loop.
                layout.add(new ColumnInfoDefault(initial + i, 100, 0, 10000));
            }
            
            return layout;
        }
        
    }
    
    /**
     * Calculation which gets the raw, smoothed or differentiated curves
     * with peaks for a particular analysis
     */
    private static class CurvesCalculation implements Calculation<NavigableMap<HierarchyID<Integer>, List<ScatterData<HierarchyID<Integer>>>>> {
        
        /**
         * Prop of calls, one per well index, that the curves are read from.
         */
        private final Prop<? extends CList<MeltCallAutoStd>> callsProp;
        
        private final Prop<CList<Well>> wells;
        
        /**
         * Fixed per instance: true draws the differentiated curve and peaks, false draws the raw
         * and smoothed curves.
         */
        private final boolean differentiate;
        
        private final Prop<Boolean> raw;
        
        private final Prop<Boolean> smooth;
        
        private final Prop<Boolean> peaks;
        
        private final Prop<Boolean> useThresholds;

        /**
         * All six props are registered, so a change to any of them recalculates the curves.
         */
        private Set<Changeable> sources;
                
        
        private final Stroke stroke;
        private final Stroke strokeDash;
        private final Stroke strokeThick;
        
        public CurvesCalculation(final Prop<CList<MeltCallAutoStd>> callsProp, 
                final Prop<CList<Well>> wells,
                final boolean differentiate,
                final Prop<Boolean> raw,
                final Prop<Boolean> smooth,
                final Prop<Boolean> peaks,
                final Prop<Boolean> useThresholds) {
            super();
            this.callsProp = callsProp;
            this.wells = wells;
            this.differentiate = differentiate;
            this.raw = raw;
            this.smooth = smooth;
            this.peaks = peaks;
            this.useThresholds = useThresholds;        
            
            // Only this one-pixel stroke is used for the drawn lines.
            this.stroke = new BasicStroke(1f);
            this.strokeDash = new BasicStroke(3f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10, new float[] { 3 }, 0);
            this.strokeThick = new BasicStroke(4f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
            
            // An identity set keeps each prop as a distinct source even if two props compare
            // equal.
            Set<Changeable> sources = new IdentityHashSet<Changeable>();
            sources.add(callsProp);
            sources.add(wells);
            sources.add(raw);
            sources.add(smooth);
            sources.add(peaks);
            sources.add(useThresholds);
            this.sources = Collections.unmodifiableSet(sources);
        }

        @Override
        public Set<? extends Changeable> getSources() {            
            return this.sources;
        }

        /**
         * Returns a map keyed by well index; every series drawn for a well is registered under the
         * same id.
         */
        @Override
        public NavigableMap<HierarchyID<Integer>, List<ScatterData<HierarchyID<Integer>>>> calculate() {
            CList<MeltCallAutoStd> calls = callsProp.get();
            
            ScatterGraphDataMapDefault<HierarchyID<Integer>> map = new ScatterGraphDataMapDefault<HierarchyID<Integer>>();
            
            // If there are no calls (not processed?), just return empty map
            if (calls == null) {
                // A null calls list gives an empty map, so the graph shows its empty-data message.
                return map;
            }
            
            int index = 0;
            for (MeltCallAutoStd call : calls) {
                
                // A null call is skipped but still advances the index, keeping later calls on
                // their own wells.
                if (call == null) {
                    // No call included - well skipped/no data
                    index++;
                    continue;
                }
                                
                LinkedList<Vec> curve = null;
                               
                // Calls beyond the wells list end the calculation, returning only what was built
                // so far.
                if (index >= wells.get().size()) {
                    // More calls than wells
                    return map;
                }
                
                Sample sample = wells.get().get(index).sample().get();
                
                final Color c;
                
                // A well with no sample is drawn in the blank well colour.
                if (sample == null) {
                    c = PCRViewUtils.blankWellColor();                    
                } else {
                    c = sample.color().get();
                }
                
                if (differentiate) {
                    // The curve is copied into a new list before plotting.
                    curve = new LinkedList<Vec>(call.differentiatedCurve().get());
                    
                    HierarchyIDDefault<Integer> hId =
                            new HierarchyIDDefault<Integer>(index);
                    ScatterData<HierarchyID<Integer>> sd =
                            ScatterDataDefault.line(hId, curve, c, stroke);
                    map.put(hId, sd);                
                    // Here peaks is the display flag; inside this block, once the local list is
                    // declared, the same name refers to the list of peak points.
                    if (peaks.get()) {
                        
                        CList<HThreshold> thresholds = call.thresholds().get();
                        // Thresholds on the call mean thresholded peaks exist, so automatic peaks
                        // switch to dark grey hollow circles and the thresholded ones get filled
                        // circles in the well colour.
                        boolean stampsNeeded = thresholds != null && thresholds.size() > 0;
                        
                        // Automatic peaks are always displayed, hollow when thresholded peaks are shown too
                        PointStamp<Object> stamp1 = stampsNeeded? ScatterDataDefault.HOLLOW_WHITE_CIRCLE_STAMP : ScatterDataDefault.FILLED_CIRCLE_STAMP;
                        Color col = stampsNeeded? Color.darkGray : c;                        
                        // List of peak tms, regardless of selection
                        LinkedList<Vec> peaks = new LinkedList<Vec>();
                        // Every automatic peak is plotted at its peak point, whether or not it is
                        // selected.
                        for (DetailedMeltPeak peak : call.meltPeaksAuto().get()) {
                            peaks.add(peak.getPeak());
                        }

                        if (peaks.size() > 0) {   
                            sd = ScatterDataDefault.points(hId, peaks, col, stamp1);
                            map.put(hId, sd);
                        }
                        
                        // Null thresholded peaks are skipped, and an empty result adds no series.
                        if (stampsNeeded) {
                            LinkedList<Vec> thresholdedPeaks = new LinkedList<Vec>();
                            for (DetailedMeltPeak peak : call.meltPeaksThresholded().get()) {
                                if (peak != null) {
                                    thresholdedPeaks.add(peak.getPeak());
                                }
                            }
                            if (thresholdedPeaks.size() > 0) {
                                sd = ScatterDataDefault.points(
                                        hId, thresholdedPeaks, c, ScatterDataDefault.FILLED_CIRCLE_STAMP);
                                map.put(hId, sd);
                            }
                        }
                    }                    
                 
                } else {
                    
                    HierarchyIDDefault<Integer> hId1 =
                            new HierarchyIDDefault<Integer>(index);
                    // Smoothed curves are drawn when smoothing is on or raw is off, so raw off and
                    // smooth off still shows the smoothed curve; raw on with smooth on shows both.
                    if (smooth.get() || !raw.get()) {
                        ScatterData<HierarchyID<Integer>> sd = 
                                ScatterDataDefault.line(hId1, (Iterable<Vec>) call.approximateCurve().get(), c, stroke);
                        map.put(hId1, sd);
                    } 
                    if (raw.get()) {                        
                        ScatterData<HierarchyID<Integer>> sd = 
                                ScatterDataDefault.line(hId1, (Iterable<Vec>) call.rawCurve().get(), c, stroke);
                        map.put(hId1, sd);
                    }                    
                }
    
                index++;                
            }
            
            return map;     
        }
       
    }
    
    /**
     * GCV diagnostic graph: per call it plots the sampled points, one GCV point at the log of
     * lambda, and a piecewise quintic through the samples.
     */
    private static class CurvesSamplingCalculation implements Calculation<NavigableMap<HierarchyID<Integer>, List<ScatterData<HierarchyID<Integer>>>>> {
        
        private final Prop<? extends CList<MeltCallAutoStd>> callsProp;
        
        private final Prop<CList<Well>> wells;        

        private Set<Changeable> sources;

        public CurvesSamplingCalculation(final Prop<CList<MeltCallAutoStd>> callsProp, 
                final Prop<CList<Well>> wells) {
            super();
            this.callsProp = callsProp;
            this.wells = wells;                            
            
            Set<Changeable> sources = new IdentityHashSet<Changeable>();
            sources.add(callsProp);
            sources.add(wells);           
            this.sources = Collections.unmodifiableSet(sources);
        }

        @Override
        public Set<? extends Changeable> getSources() {            
            return this.sources;
        }
        
        /**
         * Raise to an integer power
         */
        static double pw(double base, int power) {
            // Delegates to Math.pow with an integer exponent.
            return Math.pow(base, power);
        }

        @Override
        public NavigableMap<HierarchyID<Integer>, List<ScatterData<HierarchyID<Integer>>>> calculate() {
            CList<MeltCallAutoStd> calls = callsProp.get();
            
            ScatterGraphDataMapDefault<HierarchyID<Integer>> map = new ScatterGraphDataMapDefault<HierarchyID<Integer>>();
            
            // If there are no calls (not processed?), just return empty map
            if (calls == null) {
                // A null calls list gives an empty map, so the graph shows its empty-data message.
                return map;
            }
            
            int index = 0;
            for (MeltCallAutoStd call : calls) {
                
                if (call == null) {
                    // No call included - well skipped/no data
                    index++;
                    continue;
                }
                                
                CMap<Double, DualNumber> sampledValues = null;               
                               
                // Calls beyond the wells list end the calculation early.
                if (index >= wells.get().size()) {
                    // More calls than wells
                    return map;
                }
                
                Sample sample = wells.get().get(index).sample().get();
                
                final Color c;
                
                if (sample == null) {
                    c = PCRViewUtils.blankWellColor();                    
                } else {
                    c = sample.color().get();
                }
                                
                sampledValues = call.sampledValues().get();
                
                
                // Round 1: Sampled values (points, real numbers only)
                LinkedList<Vec> sampledPoints = new LinkedList<Vec>();
                // Each sample becomes a point with the map key as x and the real part of the dual
                // number as y.
                for (Map.Entry<Double, DualNumber> pair : sampledValues.entrySet()) {                    
                    sampledPoints.add(Vecs.xy(pair.getKey(), pair.getValue().real()));
                }
                
                ScatterData<HierarchyID<Integer>> raw = 
                        ScatterDataDefault.points(new HierarchyIDDefault<Integer>(index), sampledPoints, c, ScatterDataDefault.FILLED_CIRCLE_STAMP);
                map.add(raw);
             
                // Round 2: GCV (points, selected index)
                LinkedList<Vec> gcvPoints = new LinkedList<Vec>();
                // One point per call at x equal to the log of lambda and y equal to GCV; a lambda
                // of zero gives negative infinity for x.
                gcvPoints.add(Vecs.xy(Math.log(call.lambda().get()), call.GCV().get()));
                ScatterData<HierarchyID<Integer>> gcv = 
                        ScatterDataDefault.points(new HierarchyIDDefault<Integer>(index), gcvPoints, c, ScatterDataDefault.FILLED_CIRCLE_STAMP);
                map.add(gcv);
                
                // Round 3: Quintic fitted in each gap (line of dense points), skipped where it can't be solved
                LinkedList<Vec> fitPoints = new LinkedList<Vec>();
                // Intervals follow the map's iteration order, pairing each sampled key with the
                // one before it.
                Double lastT = null;
                DualNumber lastPoint = null;
                for (Map.Entry<Double, DualNumber> pair : sampledValues.entrySet()) {                    
                    double temperature = pair.getKey();
                    DualNumber point = pair.getValue();                    
                    
                    if (lastT != null) {                    
                        // In this interval, solve for the quintic matching value, first and
                        // second derivative at both ends

                        Matrix condition = new Matrix(new double[][]{
                                {1.0, lastT,                        pw(lastT, 2),                         pw(lastT, 3),                         pw(lastT, 4),                         pw(lastT, 5)},
                                {0.0, 1.0,                        2.0 * lastT,                        3.0 * pw(lastT, 2),                   4.0 * pw(lastT, 3),                   5.0 * pw(lastT, 4)},
                                {0.0, 0.0,                            2.0,                          6.0 * lastT,                         12.0 * pw(lastT, 2),                  20.0 * pw(lastT, 3)},
                                {1.0, temperature,                  pw(temperature, 2),                   pw(temperature, 3),                   pw(temperature, 4),                   pw(temperature, 5)},
                                {0.0, 1.0,                        2.0 * temperature,                  3.0 * pw(temperature, 2),             4.0 * pw(temperature, 3),             5.0 * pw(temperature, 4)},
                                {0.0, 0.0,                            2.0,                          6.0 * temperature,                    12.0 * pw(temperature, 2),            20.0 * pw(temperature, 3)}
                        });
                        
                        // Targets are the value, the first component and twice the second
                        // component at each end, matching the 2c term in the third row of the
                        // condition matrix.
                        Matrix desuideratum = new Matrix(6, 1);
                        desuideratum.set(0, 0, lastPoint.get(0));//continuity a + bt + ...
                        desuideratum.set(1, 0, lastPoint.get(1));//continuity b + 2ct + ...
                        desuideratum.set(2, 0, lastPoint.get(2) * 2.0);//2c + 6dt + ...
                        desuideratum.set(3, 0, point.get(0));//continuity \hat{a} + \hat{b}t + ...
                        desuideratum.set(4, 0, point.get(1));//continuity \hat{b} + 2\hat{c}t + ...
                        desuideratum.set(5, 0, point.get(2) * 2.0);//2\hat{c} + 6\hat{d}t + ...
                        
                        
                        // Jama's solve throws a RuntimeException for a singular matrix; that
                        // interval then adds no points.
                        try {
                            Matrix soln = condition.solve(desuideratum);                    
                            //Fill fitCurve with evaluations of soln (which is the resulting quintic polynomial)
                            for (int i = 0; i <= 20; ++i) {
                                // Twenty-one evenly spaced points per interval, ends included,
                                // e.g. 70 to 71 gives 70, 70.05, ... 71.
                                double evalPoint = lastT + (temperature - lastT) * i / 20.0;
                                fitPoints.add(Vecs.xy(evalPoint, 
                                        soln.get(0, 0) +
                                        soln.get(1, 0) * evalPoint +
                                        soln.get(2, 0) * pw(evalPoint, 2) +
                                        soln.get(3, 0) * pw(evalPoint, 3) +
                                        soln.get(4, 0) * pw(evalPoint, 4) +
                                        soln.get(5, 0) * pw(evalPoint, 5)));
                            }
                        } catch (RuntimeException ex) {
                            
                        }
                    }
                    
                    // lastT and lastPoint move to this sample so the next interval starts here.
                    lastT = temperature;
                    lastPoint = point;
                }
                
                // The fit points form a line for the well, without a stroke argument.
                HierarchyIDDefault<Integer> hId = new HierarchyIDDefault<Integer>(index);
                ScatterData<HierarchyID<Integer>> fit = 
                        ScatterDataDefault.line(hId, fitPoints, c);
                map.put(hId, fit);                  
    
                index++;                
            }
            
            return map;     
        }
       
    }

}
