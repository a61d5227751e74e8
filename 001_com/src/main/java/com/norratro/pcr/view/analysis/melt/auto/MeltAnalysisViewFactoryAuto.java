/*
 * Builds the Swing views for an automatic melt analysis: a standalone derivative peak graph, a
 * results table, and a full composite view that combines the settings panel, graphs, problem list,
 * results table and two plate displays. Each public method resolves property paths from the
 * analysis reference into props: experiment wells, run layout, device well count, melt settings
 * and calls. It then hands these props to graph, table and pattern views. One well-index selection
 * set is passed to the table, both graphs, the scroll tracker and the plate patterns. When the
 * caller gives none, a selection is created over the wells with the default analysis selection.
 * Graph curves come from CurvesCalculation, which declares its props as sources. makeView also
 * collects one task per graph that keeps the y-axis title in step with the settings'
 * negate-derivative flag.
 */
package com.norratro.pcr.view.analysis.melt.auto;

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
import com.norratro.pcr.analysis.melt.MeltCall;
import com.norratro.pcr.analysis.melt.MeltPeak;
import com.norratro.pcr.analysis.melt.auto.MeltAnalysisSettingsAuto;
import com.norratro.pcr.analysis.melt.auto.impl.HMeltAnalysisSettingsAuto;
import com.norratro.pcr.analysis.melt.auto.impl.MeltAnalysisAuto;
import com.norratro.pcr.analysis.melt.auto.impl.MeltAnalysisViewSettingsAuto;
import com.norratro.pcr.analysis.melt.auto.impl.MeltPeakRegionAuto;
import com.norratro.pcr.analysis.melt.auto.impl.UserModifiedSignedHThresholdAuto;
import com.norratro.pcr.analysis.melt.impl.MeltCallAuto;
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
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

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
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.TooltipHelp;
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
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.graph.threshold.SignedHThreshold;
import org.tornetro.graph.threshold.impl.CoordinateThresholdDefault;
import org.tornetro.graph.threshold.impl.CoordinateThresholdMover;
import org.tornetro.graph.threshold.impl.SignedHThresholdDefault;
import org.tornetro.graph.threshold.impl.SignedHThresholdMover;
import org.tornetro.name.PropName;
import org.tornetro.problem.Problem;
import org.tornetro.properties.Prop;
import org.tornetro.properties.calculated.impl.BuildCalculation;
import org.tornetro.properties.calculated.impl.CalculatedProp;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.SetProp;
import org.tornetro.properties.set.impl.SetPropEnforcedSelection;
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
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.ManualRange;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Pair;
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
 * View creation for melt analysis
 */
public class MeltAnalysisViewFactoryAuto {
	
	/**
	 * Builds only the differentiated (dF/dT) graph for the analysis. Its raw, smooth and peak
	 * toggles are created here as fixed props: raw curve shown, extra smooth curve hidden, peaks
	 * shown. Only the graph view is taken from the pair that makeGraph returns.
	 */
	public static final ScatterGraphView makePeakGraph(Reference<? extends MeltAnalysisAuto> ref, SetProp<Integer> selection) {
		Reference<CList<Well>> wellsRef = PathPropBuilder.listFromRef(Well.class, ref)
				 .via(MeltAnalysisAuto.toExperiment)
				 .via(Experiment.toSampleData)
				 .toRef(SampleData.toWells);
			 
		Reference<CList<MeltCallAuto>> callsRef = PathPropBuilder.listFromRef(MeltCallAuto.class, ref)
				 .toRef(MeltAnalysisAuto.toCalls);
		
		// A caller may pass its own selection so that this graph shares it with other views.
		// Otherwise a new enforced selection over the current wells is made and tagged with the
		// "Do not undo" metadata string.
		if (selection == null) {
			selection = SetPropEnforcedSelection.create("wellIndices",
					wellsRef.value(),
					PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
			selection.get().features().putMetadata("Do not undo");
		}
		
		Prop<Boolean> raw = Props.create("displayRaw", true);
		Prop<Boolean> smooth = Props.create("displaySmooth", false);
		Prop<Boolean> peaks = Props.create("displayPeaks", true);
		
		// Editable path into the settings flag that chooses thresholds for clustering.
		// CurvesCalculation draws the vertical split-temperature lines only while this flag is
		// false.
		Prop<Boolean> useThresholdPeakAreas = PathPropBuilder.editableFromRef(Boolean.class, ref)
				.via(MeltAnalysisAuto.toMeltSettings)
				.to(MeltAnalysisSettingsAuto.toUseThresholdsForClustering);
		// Split temperatures are recomputed from the calls by SplitTemperaturesCalculationAuto.
		// They only become visible when the clustering flag above is off.
		Prop<CList<Double>> splitTemperatures = Props.calculatedList(Double.class,
				"splitTemperatures", new SplitTemperaturesCalculationAuto(callsRef));
		
		Reference<Layout> layoutRef = PathPropBuilder.fromRef(Layout.class, ref)
				.via(MeltAnalysisAuto.toExperiment)
				.via(Experiment.toRun)
				.toRef(Run.toLayout);
		Prop<Integer> wellCount = PathPropBuilder.fromRef(Integer.class, ref)
				.via(MeltAnalysisAuto.toExperiment)
				.via(Experiment.toRun)
				.via(Run.toSummary)
				.to(DeviceSummary.toWellCount);
		
		Prop<HMeltAnalysisSettingsAuto> settings = PathPropBuilder.fromRef(HMeltAnalysisSettingsAuto.class, ref)
				.to(MeltAnalysisAuto.toMeltSettings);
		
		// The true argument selects the differentiated curves, dF/dT against temperature, rather
		// than the raw RFU curves.
		ScatterGraphView meltDifferentiated = makeGraph(callsRef.value(), wellsRef.value(), selection, true,
				raw, smooth,
				peaks, useThresholdPeakAreas, splitTemperatures, layoutRef.value(), wellCount, settings).a();
		return meltDifferentiated;
	}
	
	/**
	 * Builds the results table as a column composite of five list models. In column order these
	 * are exclusions, plate positions, wells, well types for the selected target, and melt calls,
	 * all shown through a multi-selection table bound to the well selection. ResultsColumnLayout
	 * sizes the fixed columns and gives every column after them the same curve-column width.
	 */
	public static MultiSelectionListTableView makeCallView
		(Reference<? extends MeltAnalysisAuto> ref, SetProp<Integer> selection) {
		Reference<CList<Well>> wellsRef = PathPropBuilder.listFromRef(Well.class, ref)
			 .via(MeltAnalysisAuto.toExperiment)
			 .via(Experiment.toSampleData)
			 .toRef(SampleData.toWells);
		
		if (selection == null) {
			selection = SetPropEnforcedSelection.create("wellIndices",
					wellsRef.value(),
					PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
			selection.get().features().putMetadata("Do not undo");
		}
		Reference<CList<MeltCallAuto>> callsRef = PathPropBuilder.listFromRef(MeltCallAuto.class, ref)
			 .toRef(MeltAnalysisAuto.toCalls);
		
		// The target chosen in the melt settings; it drives which well type is shown per well in
		// the well-type columns.
		Prop<PCRTarget> selectedTarget = PathPropBuilder.fromRef(PCRTarget.class, ref)
				.via(MeltAnalysisAuto.toMeltSettings)
				.to(MeltAnalysisSettingsAuto.toTarget);
		
		Reference<Layout> layoutRef = PathPropBuilder.fromRef(Layout.class, ref)
				.via(MeltAnalysisAuto.toExperiment)
				.via(Experiment.toRun)
				.toRef(Run.toLayout);
		Prop<Integer> wellCount = PathPropBuilder.fromRef(Integer.class, ref)
				.via(MeltAnalysisAuto.toExperiment)
				.via(Experiment.toRun)
				.via(Run.toSummary)
				.to(DeviceSummary.toWellCount);
		
		Prop<Boolean> useThresholds = PathPropBuilder.editableFromRef(Boolean.class, ref)
				.via(MeltAnalysisAuto.toMeltSettings)
				.to(MeltAnalysisSettingsAuto.toUseThresholdsForClustering);
		
		// Position column model, built from the run layout and the device's well count.
		ListTableModel positionModel = PCRViewUtils.buildPositionModel(layoutRef, wellCount);
		
		Prop<CList<Double>> splitTemperatures = Props.calculatedList(Double.class,
				"splitTemperatures", new SplitTemperaturesCalculationAuto(callsRef));
		
		Reference<HMeltAnalysisSettingsAuto> settingsRef = PathPropBuilder.fromRef(HMeltAnalysisSettingsAuto.class, ref)
				.toRef(MeltAnalysisAuto.toMeltSettings);
		Prop<CList<PCRTarget>> availableTargets = Props.listFromRef(PCRTarget.class, ref)
				.via(MeltAnalysisAuto.toExperiment)
				.via(Experiment.toSampleData)
				.to(SampleData.toTargets);
		// A settings-views object is built here to supply its thresholds prop to the calls row
		// view. Its main settings view is not placed in this table.
		MeltAnalysisSettingsViewsAuto settingsViews = new MeltAnalysisSettingsViewsAuto(settingsRef,
				availableTargets, useThresholds, splitTemperatures, callsRef);
		
		// The calls row view gets the current thresholds, split temperatures and clustering flag,
		// which it uses to arrange the per-call result columns.
		SortedMeltCallRowViewAuto callsRowView = new SortedMeltCallRowViewAuto(settingsViews.getThresholdsProp(),
				splitTemperatures, useThresholds);
		ListTableModel callsModel = new ListTableModel<MeltCallAuto>(callsRef, callsRowView);
		
		BeanRowView wellRowView = new BeanRowView<Well>(new Well());
		// Wells are shown through a bean row view with an index column added only when
		// PCR.showIndexColumn() is true. This is the same flag ResultsColumnLayout checks when
		// counting fixed columns.
		ListTableModel wellModel = new ListTableModel<Well>(wellsRef.value(), wellRowView, PCR.showIndexColumn(), "#", 1);

		// Exclusions live in the melt settings' exclusion list, so excluding wells edits the
		// settings rather than the wells.
		Reference<CList<AnalysisExclusion>> exclusionsRef = PathPropBuilder.listFromRef(AnalysisExclusion.class,
				ref).via(MeltAnalysisAuto.toMeltSettings).via(MeltAnalysisSettingsAuto.toExclusions)
				.toRef(AnalysisExclusionList.toExclusions);
		BeanRowView exclusionRowView = new BeanRowView<AnalysisExclusion>(new AnalysisExclusionDefault());
		ListTableModel exclusionModel = new ListTableModel<AnalysisExclusion>(exclusionsRef, exclusionRowView);
		
		// Wraps the single selected target into a list of zero or one elements, because the
		// well-type model takes a list of targets. With no target selected the list is empty; with
		// one it holds just that target. It is recalculated whenever selectedTarget changes.
		Calculation targetCalculation = BuildCalculation.on(selectedTarget)
				.returning(new Source<List<PCRTarget>>() {
					
					@Override
					public List<PCRTarget> get() throws NoInstanceAvailableException {
						List<PCRTarget> targets = new ArrayList<PCRTarget>(1);
						PCRTarget target = selectedTarget.get();
						if (target != null) {
							targets.add(target);
						}
						return targets;
					}
				});
		
		ListTableModel wellTypeModel = SampleDataDefaultViewFactory.makeWellTypesTableModel(wellsRef,
				ListPropDefault.calculated(PCRTarget.class, "selectedTargetAsList", targetCalculation));
		
		// The order of this list fixes the column order of the composite. ResultsColumnLayout
		// addresses columns by index, with exclusion as column 0 and the calls' columns last, so
		// reordering here needs a matching change there.
		List<ListTableModel> models = new LinkedList<ListTableModel>();
		models.add(exclusionModel);
		models.add(positionModel);
		models.add(wellModel);
		models.add(wellTypeModel);
		models.add(callsModel);
		
		ColumnCompositeTableModel composite = new ColumnCompositeTableModel(models);
		
		MultiSelectionListTableView view = new MultiSelectionListTableView(composite, selection,
				new ResultsColumnLayout(), true);
		// Position cells use a plain renderer, and well columns use the shared well renderers.
		// Double cells in call columns are shown with two decimals, for example 78.456 as 78.46.
		view.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
		SampleDataDefaultViewFactory.setRenderersForWells(view);
		view.setDefaultRenderer(Double.class, new FormattedNumberListCellRenderer(true, new DecimalFormat("0.00")));
		
		return view;
	}
	
	/**
	 * Builds the complete melt analysis screen. A settings panel, a card set with the Peaks graph,
	 * the Melt graph and the problem list, and a card set with the results table and two plate
	 * displays are joined in a three-pane split. Every sub-view created is collected into subViews
	 * and passed, with the graph title tasks, to the returned view.
	 */
	public static JView makeView(Reference<? extends MeltAnalysisAuto> ref) {
		List<View> subViews = new LinkedList<View>();
		
		Reference<CList<MeltCallAuto>> callsRef = PathPropBuilder.listFromRef(MeltCallAuto.class, ref)
			 .toRef(MeltAnalysisAuto.toCalls);
		Reference<CList<Well>> wellsRef = PathPropBuilder.listFromRef(Well.class, ref)
				 .via(MeltAnalysisAuto.toExperiment)
				 .via(Experiment.toSampleData)
				 .toRef(SampleData.toWells);
		// One selection shared by the table, both graphs, the tracker and both plate patterns. It
		// is always created here because makeView has no selection parameter.
		SetProp<Integer> selection = SetPropEnforcedSelection.create("wellIndices",
				wellsRef.value(),
				PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
		selection.get().features().putMetadata("Do not undo");
		
		Reference<Layout> layoutRef = PathPropBuilder.fromRef(Layout.class, ref)
				.via(MeltAnalysisAuto.toExperiment)
				.via(Experiment.toRun)
				.toRef(Run.toLayout);
		Prop<Integer> wellCount = PathPropBuilder.fromRef(Integer.class, ref)
				.via(MeltAnalysisAuto.toExperiment)
				.via(Experiment.toRun)
				.via(Run.toSummary)
				.to(DeviceSummary.toWellCount);
		Prop<HMeltAnalysisSettingsAuto> settings = PathPropBuilder.fromRef(HMeltAnalysisSettingsAuto.class, ref)
				.to(MeltAnalysisAuto.toMeltSettings);
		
		Prop<Boolean> useThresholdPeakAreas = PathPropBuilder.editableFromRef(Boolean.class, ref)
				.via(MeltAnalysisAuto.toMeltSettings)
				.to(MeltAnalysisSettingsAuto.toUseThresholdsForClustering);
		
		Prop<CList<Double>> splitTemperatures = Props.calculatedList(Double.class,
				"splitTemperatures", new SplitTemperaturesCalculationAuto(callsRef));
		
		Reference<HMeltAnalysisSettingsAuto> settingsRef = PathPropBuilder.fromRef(HMeltAnalysisSettingsAuto.class, ref)
				.toRef(MeltAnalysisAuto.toMeltSettings);
		Prop<CList<PCRTarget>> availableTargets = Props.listFromRef(PCRTarget.class, ref)
				.via(MeltAnalysisAuto.toExperiment)
				.via(Experiment.toSampleData)
				.to(SampleData.toTargets);
		// This settings-views object supplies the main settings panel, the thresholds reference
		// moved by the threshold editor, and the peak areas listed in the Tm plate panel.
		// makeCallView builds a separate instance for the table's row view.
		MeltAnalysisSettingsViewsAuto settingsViews = new MeltAnalysisSettingsViewsAuto(settingsRef,
				availableTargets, useThresholdPeakAreas, splitTemperatures, callsRef);
		
		// The calls table is built with the same shared selection, so the table and graphs work on
		// one set of well indices.
		MultiSelectionListTableView callsView = makeCallView(ref, selection);
		callsView.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
		SampleDataDefaultViewFactory.setRenderersForWells(callsView);
		callsView.setDefaultRenderer(Double.class, new FormattedNumberListCellRenderer(true, new DecimalFormat("0.00")));
		subViews.add(callsView);
		
		// The analysis reference is read as an Analysis to reach its problem list, shown as a
		// single headerless column of problems.
		Reference<CList<Problem>> problemsRef = PathPropBuilder.listFromRef(Problem.class, ref)
				.toRef(Analysis.toProblems);
		TableRowViewDirect rowView = new TableRowViewDirect<Problem>(Problem.class, "Problem");
		ListTableView<Problem> problemsView = new ListTableView<Problem>(problemsRef, rowView);
		problemsView.setDefaultRenderer(Problem.class, new IconAndHTMLCellRenderer(ProblemRenderer.get()));
		problemsView.removeHeader();
		// Each problem row is 48 pixels high, enough for several lines of HTML from the problem
		// renderer.
		problemsView.setRowHeight(8*6);
		subViews.add(problemsView);
		JScrollPane problemsViewScrollPane = new JScrollPane(problemsView.getComponent());
		// A tiny preferred size keeps the problem list from asking for space, so the card
		// container decides its size.
		problemsViewScrollPane.setPreferredSize(new Dimension(10, 10));
		
		// Editable display toggles shared by both graphs. In this view only the peaks toggle gets
		// a checkbox; raw and smooth keep their initial values.
		Prop<Boolean> raw = Props.editable("displayRaw", true);
		Prop<Boolean> smooth = Props.editable("displaySmooth", false);
		Prop<Boolean> peaks = Props.editable("displayPeaks", true);
		
		// Raw RFU graph (differentiate false). It is passed the same props as the derivative
		// graph, but CurvesCalculation ignores the toggles and thresholds for raw curves.
		Pair<ScatterGraphView, Task> rawPair = makeGraph(callsRef.value(), wellsRef.value(), selection, false,
				raw, smooth,
				peaks, useThresholdPeakAreas, splitTemperatures, layoutRef.value(), wellCount, settings);
		
		ScatterGraphView raView = rawPair.a();
		subViews.add(raView);
		
		Pair<ScatterGraphView, Task> diffPair = makeGraph(callsRef.value(), wellsRef.value(), selection, true,
				raw, smooth,
				peaks, useThresholdPeakAreas, splitTemperatures, layoutRef.value(), wellCount, settings);
		
		ScatterGraphView derivView = diffPair.a();
		subViews.add(derivView);
		
		// The threshold editors below attach to the derivative graph's data source settings, so
		// thresholds are only editable on the Peaks card.
		ScatterGraphDataSource dataSource =
				derivView.getDataSource();
		

		// The single horizontal threshold held in the melt settings.
		Prop<CoordinateThreshold> minYthresholds =
				PathPropBuilder.fromRef(CoordinateThreshold.class, ref)
				.via(MeltAnalysisAuto.toMeltSettings)
				.to(HMeltAnalysisSettingsAuto.toHorizontalThreshold);
		// MoverEditor works on a list with a selection, so the one horizontal threshold is wrapped
		// in a one-element list. That list is rebuilt whenever the threshold prop changes, and it
		// holds null when the settings have no threshold.
		Prop<CList<CoordinateThreshold>> minYthresholdsList =
				Props.calculatedListOn(CoordinateThreshold.class, "minYthresholdsList", minYthresholds)
				.returning(new Source<List<CoordinateThreshold>>(){

					@Override
					public List<CoordinateThreshold> get() throws NoInstanceAvailableException {
						List<CoordinateThreshold> result = new LinkedList<CoordinateThreshold>();
						result.add(minYthresholds.get());
						return result;
					}
				});
		MoverEditor ythresholdEditor = new MoverEditor(dataSource.settings(),
				new ListAndSelectionAndValueReferenceDefault<CoordinateThreshold>(CoordinateThreshold.class, minYthresholdsList), "Ythreshold");
		CoordinateThresholdMover ythresholdMover = new CoordinateThresholdMover(false);
		// The same mover is registered under the interface and under the default implementation
		// class, so a threshold of either runtime class can be dragged.
		ythresholdEditor.setMover(CoordinateThreshold.class, ythresholdMover);
		ythresholdEditor.setMover(CoordinateThresholdDefault.class, ythresholdMover);
		derivView.add("Ythreshold", ythresholdEditor, ythresholdEditor);
		ButtonHandler ythresholdHandler = new ButtonHandler(5);
		derivView.addButton("Ythreshold", ythresholdHandler,
				new ButtonOverlay(ythresholdHandler, PCRIcons.getImage(IconFactory.IconSize.SMALL, "pcr", "edit-threshold")));
		
		// The peak-area thresholds come from the settings views. One SignedHThresholdMover handles
		// all three threshold classes that can appear in that list: default, user-modified and
		// auto peak region.
		MoverEditor thresholdEditor = new MoverEditor(dataSource.settings(), settingsViews.getThresholdsReference(), "threshold");
		SignedHThresholdMover thresholdMover = new SignedHThresholdMover();
		thresholdEditor.setMover(SignedHThresholdDefault.class, thresholdMover);
		thresholdEditor.setMover(UserModifiedSignedHThresholdAuto.class, thresholdMover);
		thresholdEditor.setMover(MeltPeakRegionAuto.class, thresholdMover);
		derivView.add("threshold", thresholdEditor, thresholdEditor);
		// Makes the editor added under the name "threshold" the active one on the derivative graph
		// when the view opens. The name must match the one used in add and addButton.
		dataSource.settings().get().active().set("threshold");
		ButtonHandler derivHandler = new ButtonHandler(5);
		derivView.addButton("threshold", derivHandler,
				new ButtonOverlay(derivHandler, PCRIcons.getImage(IconFactory.IconSize.SMALL, "pcr", "edit-h-threshold")));
		
		// Plate view coloured by sample, sharing the layout, wells and selection.
		JPanel samplePatternPanel = makePlateSamplePanel(subViews, layoutRef, selection, wellsRef);
		
		// Plate view coloured by Tm. It takes the thresholds prop as its list of selectable peak
		// areas.
		JPanel tmPatternPanel = makePlateTmPanel(subViews, ref, settingsViews.getThresholdsProp(), layoutRef, selection, callsRef);
		
		// The export button and copy keys act on the calls table component, using the TA control
		// exporter.
		PCR.ExportButton exportButton = PCR.exportButtonAndCopyKeysFor(callsView.getComponent(),
				TAControl.EXPORTER);

		// Same exclusion path as in makeCallView, but resolved with to() into a Prop that the
		// exclusion buttons can edit.
		Prop<CList<AnalysisExclusion>> exclusionsProp = PathPropBuilder.listFromRef(AnalysisExclusion.class,
				ref).via(MeltAnalysisAuto.toMeltSettings).via(MeltAnalysisSettingsAuto.toExclusions)
				.to(AnalysisExclusionList.toExclusions);
		
		// Both buttons act on the currently selected well indices. The exclude button is built
		// with true and the include button with false.
		JButton excludeButton = PCR.exclusionBySelectionButton(selection, exclusionsProp, true);
		JButton includeButton = PCR.exclusionBySelectionButton(selection, exclusionsProp, false);
		
		callsView.getComponent().getTableHeader().setReorderingAllowed(false);
		JScrollPane scrollPane = new JScrollPane(callsView.getComponent());
		// The tracker follows the shared selection inside the table's scroll pane. It uses the
		// table's row sorter, so it works with sorted rows.
		ScrollingItemTracker tracker = new ScrollingItemTracker<Well>(wellsRef, selection,
				scrollPane, callsView.getComponent().getRowSorter());
		subViews.add(tracker);
		JPanel plainTablePanel = PCRViewUtils.buildTableTrackerExport(
				scrollPane, tracker.getComponent(), excludeButton, includeButton, exportButton);
		
		// Lower-pane cards: the results table with its controls, the sample plate, and the Tm
		// plate.
		List<CardComponent> tCards = new ArrayList<CardComponent>();
		tCards.add(new CardComponent(plainTablePanel, "Results as Table"));
		tCards.add(new CardComponent(samplePatternPanel, "Samples as Plate"));
		tCards.add(new CardComponent(tmPatternPanel, "Tm as Plate"));
		CardsBuilderComponent tablePanel = CardsBuilder.build(tCards);
		
		JView summaryView = ProblemsSummaryViewFactory.makeView(problemsRef.value());
		subViews.add(summaryView);
		

		List<CardComponent> cards = new ArrayList<CardComponent>();
		cards.add(new CardComponent(derivView.getComponent(), "Peaks"));
		cards.add(new CardComponent(raView.getComponent(), "Melt"));
		// The third card takes the problem list as its content and the problems summary component
		// in place of a text title.
		cards.add(new CardComponent(problemsViewScrollPane, summaryView.getComponent()));
		
		// The only display control shown beside the graph cards is the peaks checkbox, bound to
		// the peaks prop shared by both graphs.
		JComponent extras = new JPanel();
		extras.add(new JLabel("Display"));
		extras.add(BooleanPropCheckboxEditor.create(peaks, Props.create("Peaks", "Peaks")).getComponent());
		
		CardsBuilderComponent plainPeaksPanel = CardsBuilder.build(cards, extras);
		
		// Three panes: settings on top, graph cards in the middle, table and plate cards at the
		// bottom, with split weights of 0.5 and 0.5.
		JSplitPane centerPanel = ViewUtils.make3Panes(settingsViews.getMainView().getComponent(),
				plainPeaksPanel, tablePanel, PCR.splitPanesEnabled(), 0.5, 0.5);
		
		// Each graph's title task is wrapped in a synchronous executor so that it runs together
		// with the returned view. For the raw graph the task always sets the plain RFU title.
		List<SynchronousTaskExecutor> tasks = Arrays.asList(new SynchronousTaskExecutor(
				rawPair.b()), new SynchronousTaskExecutor(diffPair.b()));
		JView subView = new viewWithTask(subViews, centerPanel, false, tasks);
		return subView;
	}
	
	/**
	 * Make a graph view of the given calls
	 * 
	 * @param callsProp
	 * @param indicesProp
	 * @param differentiate
	 * 
	 * @return the graph view, and a task keeping its y axis title up to date
	 */
	private static Pair<ScatterGraphView, Task> makeGraph(
			Prop<CList<MeltCallAuto>> callsProp,
			Prop<CList<Well>> wells,
			Prop<? extends CCollection<Integer>> indicesProp,
			boolean differentiate,
			Prop<Boolean> raw,
			Prop<Boolean> smooth,
			Prop<Boolean> peaks,
			Prop<Boolean> useThresholdPeakAreas,
			Prop<CList<Double>> splitTemperatures,
			Prop<Layout> layoutProp,
			Prop<Integer> wellCount,
			final Prop<HMeltAnalysisSettingsAuto> settings) {
		// Builds one scatter graph over the calls, with zoom, save, selection and tooltips
		// enabled. It returns the graph with a task that rewrites the y-axis title.
		// CurvesCalculation produces the series; the graph settings are keyed on the selected well
		// indices.
		Calculation graphCalc = new CurvesCalculation(callsProp, wells,
				differentiate, raw, smooth, peaks, useThresholdPeakAreas,
				splitTemperatures);
		// Graph settings take the selection, so the graph's selection is the same set of well
		// indices as the table's.
		GraphSettings graphSettings = new GraphSettings(indicesProp);
		graphSettings.quality().set(true);
		
		// Shown in place of curves when the calculation yields no data.
		graphSettings.nullData().set(PCR.standardAnalysisEmptyDataMessage());

		final ScatterGraphDataSource graphReference = new ScatterGraphDataSourceDefault(graphSettings, graphCalc);
		ScatterGraphView view = new ScatterGraphView(graphReference, true);
		ScatterGraphActions.enableZoom(graphReference, view);
		PCR.enableSave(graphReference, view);
		
		// Axis titles
		
		AxisStyler xStyle = graphReference.settings().get().xStyle().get();
		xStyle.axisTitle().set("Temperature (\u2103)");
		AxisStyler yStyle = graphReference.settings().get().yStyle().get();
		// The differentiated graph plots dF/dT and the raw graph plots RFU. This base label is
		// kept final so that the task below can add a minus sign to it.
		final String yLabel = (differentiate) ? "dF/dT" : "RFU";
		yStyle.axisTitle().set(yLabel);
		
		ScatterGraphActions.enableSelect(graphReference, view);
		
		// Sets the y title from the settings' negateDerivative flag. On a differentiated graph
		// with the flag true the title becomes "-dF/dT"; with false it is "dF/dT". On the raw
		// graph it is "RFU" either way. When the settings, the flag prop or its value is null, the
		// title is left unchanged.
		Task task = new Task() {
			
			@Override
			public void respond(AtomicBoolean stop) {
				if (settings!=null && settings.get()!=null) {
					if (settings.get().negateDerivative()!=null && settings.get().negateDerivative().get()!=null) {
						if (settings.get().negateDerivative().get()) {
							graphReference.settings().get().yStyle().get().axisTitle().set(differentiate ? "-" + yLabel : yLabel);
						} else {
							graphReference.settings().get().yStyle().get().axisTitle().set(yLabel);
						}
					}
				}
			}
			
			@Override
			public Set<? extends Changeable> getSources() {
				// The settings prop is the only declared source, so the task is tied to changes of
				// that prop.
				Set<Changeable> result = new HashSet<Changeable>();
				result.add(settings);
				return result;
			}
		};
					
		// Tooltip help display
		Transformer<ScatterData, Pair<Integer, MeltCall>> transformer =
				new Transformer<ScatterData, Pair<Integer, MeltCall>>() {
					@Override
					public Pair<Integer, MeltCall> transform(ScatterData data) {
						MeltCall call = null;
						CList<MeltCallAuto> calls = callsProp.get();
						if (calls != null) {
							// Anything less than 0 = no curve
							if (data.id() < 0) {
								return null;
							}
							if (data.id() < calls.size()) {
								call = calls.get(data.id());
							}
						}
						return new Pair<Integer, MeltCall>(data.id(), call);
					}
		};
		
		// The tooltip has three columns: position name, sample name, and the call's melt peaks
		// string.
		TextRenderer renderer = TooltipHelp.transformRenderer(transformer,
						Arrays.asList("Position", "Sample", "Tms"),
						new Transformer<Pair<Integer, MeltCall>, Iterable<Object>>() {

					@Override
					public Iterable<Object> transform(Pair<Integer, MeltCall> data) {
						List<Object> toolTipData = new ArrayList<Object>();
						toolTipData.add(PCR.positionName(data.a(), layoutProp, wellCount));
						toolTipData.add(PCR.sampleName(data.a(), wells));
						
						MeltCall call = data.b();
						// No call means an empty Tms cell rather than no row.
						if (call == null) {
							toolTipData.add("");
						} else {
							toolTipData.add(call.meltPeaksString().get());
						}
						return toolTipData;
					}
				});
					
		ScatterGraphActions.enableTooltips(view, graphReference,
				new ScatterGraphTooltipRenderer(renderer, graphSettings));

		Pair<ScatterGraphView, Task> pair = new Pair<ScatterGraphView, Task>(view, task);
		return pair;
	}

	
	/**
	 * Standard results table column layout
	 * 
	 */
	private static class ResultsColumnLayout implements ColumnLayout {
		/**
		 * The fixed columns are exclusion, selection, optional index, notes, sample and target.
		 * That makes five, or six when the index column is shown; every later column is a curve
		 * column with a width range of 0 to 10000. If the model has fewer columns than the fixed
		 * count, no layout is returned. For example, with the index column and 9 model columns,
		 * nCurveCols is 3 and columns 6, 7 and 8 become curve columns.
		 */
		@Override
		public Iterable<ColumnInfo> layout(TableModel tableModel) {

			// Fixed columns first, then one column for each remaining
			// column of the results table
			int nCols = tableModel.getColumnCount();
			int nFixedCols = 5;
			if (PCR.showIndexColumn()) {
				nFixedCols++;
			}
			if (nCols < nFixedCols) {
				return new LinkedList<ColumnInfo>();
			}
			int nCurveCols = nCols - nFixedCols;
			
			List<ColumnInfo> columns;
			columns = new LinkedList<ColumnInfo>();
			
			// The first ColumnInfoDefault argument is the model column index. The list order
			// differs from the model order: the selection column is model column 1, while the
			// exclusion column, added fourth, is model column 0.
			ColumnInfo selected = new ColumnInfoDefault(1, 60, 60, 60);
			columns.add(selected);
			if (PCR.showIndexColumn()) {
				ColumnInfo position = new ColumnInfoDefault(2, 40, 40, 60);
				columns.add(position);
			}
			// When the index column is shown it takes model column 2, so the notes, sample and
			// target columns move up by one. Notes get a text-area editor and a notable-icon
			// renderer.
			ColumnInfo notes = new ColumnInfoDefault(PCR.showIndexColumn() ? 3 : 2, 45,
					new TextAreaCellEditor("Edit Well Notes"),
					new IconAndHTMLCellRenderer(NotableRenderer.get(false)));
			columns.add(notes);
			ColumnInfo exclusion = new ColumnInfoDefault(0, 40, 40, 40);
			columns.add(exclusion);
			ColumnInfo sample = new ColumnInfoDefault(PCR.showIndexColumn() ? 4 : 3, 100, 0, 10000);
			columns.add(sample);
			ColumnInfo target = new ColumnInfoDefault(PCR.showIndexColumn() ? 5 : 4, 100, 0, 10000);
			columns.add(target);
			
			for (int i = 0; i < nCurveCols; i++) {
				ColumnInfo info = new ColumnInfoDefault(nFixedCols + i, 100, 0, 10000);
				columns.add(info);
			}
			return columns;
		}
	}
	
	/**
	 * Make the panel plate view
	 * 
	 * @param subViews
	 * @param layoutRef
	 * @param selection
	 * @param wellsRef
	 * @return panel
	 */
	private static JPanel makePlateSamplePanel(List<View> subViews,
			Reference<Layout> layoutRef,
			SetProp<Integer> selection,
			Reference<CList<Well>> wellsRef) {
		// Plate pattern that stamps each well by its sample, sharing the layout, wells and
		// selection. A target key sits beside it.
		Pattern<Well> wellPattern = new Pattern<Well>(layoutRef, WellStamp.get(), wellsRef, selection);
		subViews.add(wellPattern);
		wellPattern.enableTooltips();
		
		JPanel samplePanel = new JPanel(new BorderLayout());
		samplePanel.add(wellPattern.getComponent(),BorderLayout.WEST);
		samplePanel.add(WellStamp.makeTargetKey(), BorderLayout.CENTER);
		
		return samplePanel;
	}
	
	/**
	 * Make the tm plate view
	 * 
	 * @param subViews
	 * @param ref
	 * @param peaks
	 * @param layoutRef
	 * @param selection
	 * @param callsRef 
	 * @return panel
	 */
	private static JPanel makePlateTmPanel(List<View> subViews,
			final Reference<? extends MeltAnalysisAuto> ref,
			final Prop<CList<SignedHThreshold>> peaks,
			Reference<Layout> layoutRef,
			final Prop<? extends CCollection<Integer>> selection,
			final Reference<CList<MeltCallAuto>> callsRef) {
		
		// Builds the Tm plate panel: a plate coloured by the Tm of each well's peak inside a
		// chosen peak area, with a colour bar, a peak-area selector and a display range. The range
		// type string chooses between manual min and max, the selected area's bounds, or the span
		// of selected wells' peaks inside that area. Two editors share one form cell: an editable
		// min/max editor for a manual range, and a locked one showing the computed range
		// otherwise.
		Reference<ManualRange> scaleRef =
				PathPropBuilder.fromRef(ManualRange.class, ref)
					.via(MeltAnalysisAuto.toViewSettings)
					.toRef(MeltAnalysisViewSettingsAuto.toManualTmRange);
		final Prop<ManualRange> scaleProp = scaleRef.value(); 
		
		BeanEditor scaleEditor = BeanEditor.create(scaleRef,
				Arrays.asList("min", "max"));
		subViews.add(scaleEditor);
		
		// Editable path to the range type string stored in the view settings. The combo below
		// writes to it.
		Prop<String> scaleTypeProp = PathPropBuilder.editableFromRef(String.class, ref)
				.via(MeltAnalysisAuto.toViewSettings)
				.via(MeltAnalysisViewSettingsAuto.toManualTmRange)
				.to(ManualRange.toType);
		
		// The order of rangeOptionsListContents matters. Index 0 is treated as manual, index 1 as
		// the selected area's bounds, and index 2 as the peaks inside the area; any other value
		// falls back to manual in isManual.
		Prop<CList<String>> scaleTypeListProp = Props.createList(String.class, "rangeOptionsList",
				MeltAnalysisViewSettingsAuto.rangeOptionsListContents);
		final ListComboView<String> scaleTypeSelector = ListComboView.create(String.class, scaleTypeListProp, scaleTypeProp);
		subViews.add(scaleTypeSelector);
		
		// Lists the peak-area thresholds for selection. The chosen area drives the auto ranges and
		// which peak each well shows.
		ListComboView<SignedHThreshold> peakSelector = ListComboView.create(peaks, SignedHThreshold.class, true, true);
		subViews.add(peakSelector);
		
		final Prop<SignedHThreshold> peakProp = peakSelector.getReference().selection();
		// The auto range is the selected area's x bounds, for example (70, 85) for an area from 70
		// to 85. When no area is selected it is 50 to 100.
		Calculation autoRangeCalculation = BuildCalculation.
	   		on(peakProp).
	   		returning(new Source<Vec>() {
				@Override
	    		public Vec get() throws NoInstanceAvailableException {
					if (peakProp.get() == null) {
						return Vecs.xy(50, 100);
					}
					return Vecs.xy(peakProp.get().minX().get(), peakProp.get().maxX().get());
	    		}
	    	});
		// Takes the smallest and largest peak temperatures of the selected wells that fall inside
		// the selected area. The call index i is counted for every call, so it lines up with the
		// selection's well indices. For an area from 70 to 90 and selected peaks at 65, 72 and 85,
		// the result is (72, 85). A single peak gives equal min and max. With no peak inside, the
		// area bounds are used.
		Calculation autoRangeFromPeaksCalculation = BuildCalculation.
		   		on(peakProp, callsRef, selection).
		   		returning(new Source<Vec>() {
					@Override
		    		public Vec get() throws NoInstanceAvailableException {
						if (peakProp.get() == null) {
							return Vecs.xy(50, 100);
						}

						double tmin = peakProp.get().minX().get();
						double tmax = peakProp.get().maxX().get();
						double min = Double.POSITIVE_INFINITY;
						double max = Double.NEGATIVE_INFINITY;
						int i = 0;
						for (MeltCallAuto call : callsRef.value().get()) {
							if (selection.get().contains(i)) {
								for (MeltPeak peak : call.meltPeaks().get()) {
									double t = peak.getTemperature();
									if (t >= tmin && t <= tmax) {
										min = Math.min(min, t);
										max = Math.max(max, t);
									}
								}
							}
							i++;
						}
						// Make sure we don't get some absurd range for absurd data
						if (Double.isInfinite(min) || Double.isInfinite(max)
								|| Double.isNaN(min) || Double.isNaN(max)) {
							return Vecs.xy(peakProp.get().minX().get(), peakProp.get().maxX().get());
						}
						return Vecs.xy(min, max);
		    		}
		    	});
		// Both auto ranges are wrapped as calculated props so that scaleCalc and the stamp
		// calculation can depend on them.
		final Prop<Vec> autoRange = new CalculatedProp<Vec>(PropName.create(Vec.class,
				"autoRange"), autoRangeCalculation);
		final Prop<Vec> autoRangeFromPeaks = new CalculatedProp<Vec>(PropName.create(Vec.class,
				"autoRange2"), autoRangeFromPeaksCalculation);
		
		// True for a null range, for option 0, or for an unknown type string; false only for
		// options 1 and 2.
		Calculation isManualCalculation = BuildCalculation.
		   		on(scaleProp).
		   		returning(new Source<Boolean>() {
					@Override
		    		public Boolean get() throws NoInstanceAvailableException {
						ManualRange r = scaleProp.get();
						if (r == null) {
							return true;
						}
						if (MeltAnalysisViewSettingsAuto.rangeOptionsListContents.get(0).equals(r.type().get())) {
							return true;
						}
						if (MeltAnalysisViewSettingsAuto.rangeOptionsListContents.get(1).equals(r.type().get())) {
							return false;
						}
						if (MeltAnalysisViewSettingsAuto.rangeOptionsListContents.get(2).equals(r.type().get())) {
							return false;
						}
						return true;
		    		}
		    	});
		final Prop<Boolean> isManual = new CalculatedProp<Boolean>(PropName.create(Boolean.class,
				"isManual"), isManualCalculation);
		

		// Both HidingViews take isManual with opposite flags and sit in the same form cell. The
		// editable min/max editor appears for a manual range, and the locked one for an auto
		// range.
		final HidingView manualView = new HidingView(isManual, true, scaleEditor.getComponent());
		subViews.add(manualView);
		
		// The final Tm scale as an (x, y) pair of min and max. Option 0 uses the stored manual min
		// and max, option 1 the area bounds, and option 2 the peaks-in-area span. A null range or
		// unknown type gives 50 to 100. For example, option 1 with an area from 60 to 80 gives
		// (60, 80).
		Calculation scaleCalc = BuildCalculation
				.on(autoRange, autoRangeFromPeaks, scaleProp)
				.returning(new Source<Vec>() {

					@Override
					public Vec get()
							throws NoInstanceAvailableException {
						ManualRange r = scaleProp.get();
						if (r == null) {
							return Vecs.xy(50, 100);
						}
						if (MeltAnalysisViewSettingsAuto.rangeOptionsListContents.get(0).equals(r.type().get())) {
							return Vecs.xy(r.min().get(), r.max().get());
						}
						if (MeltAnalysisViewSettingsAuto.rangeOptionsListContents.get(1).equals(r.type().get())) {
							return autoRange.get();
						}
						if (MeltAnalysisViewSettingsAuto.rangeOptionsListContents.get(2).equals(r.type().get())) {
							return autoRangeFromPeaks.get();
						}
						return Vecs.xy(50, 100);
					}
				});
		Prop<Vec> scale = new CalculatedProp<Vec>(PropName.create(Vec.class,
				"finalScale"), scaleCalc);

		// Rebuilt on every scale or type change: a new ManualRange from the final scale's x as min
		// and y as max. This gives the locked editor the computed values to display without
		// writing them into the view settings.
		Prop<ManualRange> manualRangeProp = new CalculatedProp<ManualRange>(
				PropName.create(ManualRange.class, "rangeRef"),
				BuildCalculation.on(scale, scaleTypeProp).returning(
						new Source<ManualRange>() {
							@Override
							public ManualRange get()
									throws NoInstanceAvailableException {
								return new ManualRange(scale.get().x(), scale
										.get().y(), scaleTypeProp.get());
							}
						}));
		Reference<ManualRange> manualRange = ReferenceDefault
				.create(manualRangeProp);

		// The locked flag makes this min/max editor a display of the computed range.
		BeanEditor hiddenEditor = BeanEditor.create(manualRange, Arrays.asList(
				"min", "max"),
				Props.create("locked", true));
		final HidingView hiddenView = new HidingView(isManual, false, hiddenEditor.getComponent());
		subViews.add(hiddenView);

		// One entry per call, in call order, so that the list lines up with well indices for the
		// pattern. Each entry is the first peak in list order whose temperature lies within the
		// selected area's bounds, or null if none does. The bounds come from autoRange, not from
		// the final display scale. With no area selected or a null area list, the result is empty.
		Calculation peakSpotStamps = BuildCalculation.
			on(callsRef.value(), peakProp, peaks, autoRange).
			returning(new Source<List<MeltPeak>> () {
				@Override
				public List<MeltPeak> get()
						throws NoInstanceAvailableException {
					List<MeltPeak> result = new ArrayList<MeltPeak>();
					if (peakProp.get() == null) {
						return result;
					}
					if (peaks.get() == null) {
						return result;
					}
					for (MeltCallAuto call : callsRef.value().get()) {
						CList<MeltPeak> allPeaks = call.meltPeaks().get();
						
						boolean found = false;
						for (MeltPeak p : allPeaks) {
							if (p.getTemperature() >= autoRange.get().x() &&
								p.getTemperature() <= autoRange.get().y())
							{
								result.add(p);
								found = true;
								break;
							}
						}
						if (!found) {
							result.add(null);
						}
					}
					return result;
				}
			});
		
		ReferenceDefault<CList<MeltPeak>> peakSpotsReference =
				ReferenceDefault.create(ListPropDefault.calculated(MeltPeak.class, "meltPeaks", peakSpotStamps));
		
		// The stamp colours each peak by its place on the final scale, so changing the range type
		// recolours the plate.
		Pattern<MeltPeak> tmPattern = new Pattern<MeltPeak>(layoutRef,
				new MeltPeakStampAuto(scale),
				peakSpotsReference, selection);
		subViews.add(tmPattern);
		tmPattern.enableTooltips();
		
		DecimalFormat format = new DecimalFormat("#.#");
		// The colour bar uses the same scale and colour map as the stamps, so its ticks match the
		// plate colours; labels show one decimal.
		ColorBar bar = new ColorBar(format, scale);
		bar.colorMap().set(MeltPeakStampAuto.COLORMAP);
		
		JPanel tmPanel = new JPanel(new BorderLayout());
		tmPanel.add(tmPattern.getComponent(),BorderLayout.CENTER);
		subViews.add(bar);
		tmPanel.add(bar.getComponent(),BorderLayout.EAST);
		JPanel keyPanel = MeltPeakStampAuto.makeKey();
		
		// Column 1 holds the plate and colour bar; column 3 holds labels and separators, and
		// column 5 holds 240-pixel controls. Odd rows hold content and even rows are gaps, so row
		// advances by 2.
		FormLayout layout = new FormLayout(
			    "fill:10dlu:grow, 7dlu, right:pref, $lcgap, 240px", // columns
			    "pref, 3dlu, pref, 5dlu, pref, 3dlu, pref, 3dlu, pref, 5dlu, pref, fill:10dlu:grow");        // rows
			      
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		CellConstraints cc = new CellConstraints();
		
		int row=1;
		// The plate panel spans all 12 rows of the first column, so the controls stack beside it.
		builder.add(tmPanel,cc.xywh(1,1,1,12));
		builder.addSeparator("Peak Area for Plate Display", cc.xyw(3, row, 3));
		row+=2;
		builder.add(new JLabel("Selected Peak Area:"), cc.xy(3, row));
		builder.add(peakSelector.getComponent(), cc.xy(5, row));
	
		row+=2;
		builder.addSeparator("Tm display range", cc.xyw(3, row, 3));
		row+=2;
		// Both range editors take the same cell; only one is visible, depending on isManual.
		builder.add(manualView.getComponent(), cc.xyw(3, row, 3));
		builder.add(hiddenView.getComponent(), cc.xyw(3, row, 3));
		row+=2;
		builder.add(scaleTypeSelector.getComponent(), cc.xy(5, row));

		row+=2;
		builder.add(keyPanel, cc.xyw(3, row, 3));
		JPanel tmPanelBox = builder.getPanel();
		
		return tmPanelBox;
	}
	
	/**
	 * Performs the curve calculation for the melt graphs
	 * 
	 */
	private static class CurvesCalculation implements Calculation<List<ScatterData>> {

		/**
		 * The calls
		 */
		private final Prop<? extends CList<MeltCallAuto>> callsProp;
		
		/**
		 * Wells indexed in step with calls. They give each series its colour and limit how many
		 * calls are drawn.
		 */
		private final Prop<CList<Well>> wells;
		
		/** True for differentiated, false for raw */
		private final boolean differentiate;
		
		/**
		 * Display toggles for differentiated curves: raw, smooth and peaks.
		 */
		private final Prop<Boolean> raw;
		private final Prop<Boolean> smooth;
		private final Prop<Boolean> peaks;
		
		/**
		 * When true, split-temperature lines are not drawn.
		 */
		private final Prop<Boolean> useThresholds;
		private final Prop<CList<Double>> splitTemperatures;
		
		/**
		 * Immutable set of sources
		 */
		private Set<Changeable> sources;
		
		/**
		 * Thin line for curves and split lines, and a thick rounded stroke for peak spans.
		 */
		private final Stroke stroke;
		private final Stroke strokeDash;
		private final Stroke strokeThick;
		
		/**
		 * Construct
		 * @param callsProp the calls
		 * @param splitTemperatures 
		 */
		public CurvesCalculation(Prop<CList<MeltCallAuto>> callsProp, Prop<CList<Well>> wells, boolean differentiate,
				Prop<Boolean> raw, Prop<Boolean> smooth, Prop<Boolean> peaks, 
				Prop<Boolean> useThresholds, Prop<CList<Double>> splitTemperatures) {
			this.callsProp = callsProp;
			this.wells = wells;
			this.differentiate = differentiate;
			this.raw = raw;
			this.smooth = smooth;
			this.peaks = peaks;
			this.useThresholds = useThresholds;
			this.stroke = new BasicStroke(1.0f);
			this.strokeDash = new BasicStroke(3.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10.0f, new float[] {3.0f}, 0.0f);
			this.strokeThick = new BasicStroke(4.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_BEVEL);
			this.splitTemperatures = splitTemperatures;
			
			// Every prop the curves depend on is a source. An identity set keeps each prop
			// instance by reference, and it is made unmodifiable before being returned from
			// getSources.
			Set<Changeable> sources = new IdentityHashSet<Changeable>();
			sources.add(callsProp);
			sources.add(wells);
			sources.add(raw);
			sources.add(smooth);
			sources.add(peaks);
			sources.add(useThresholds);
			sources.add(splitTemperatures);
			this.sources = Collections.unmodifiableSet(sources);
		}
		
		@Override
		public Set<? extends Changeable> getSources() {
			return sources;
		}

		/**
		 * Builds one or more series per call, with the call's list index as the series id so the
		 * tooltip can find the call again. A null call is skipped, but its index still advances so
		 * that later ids stay aligned with wells. Iteration stops at the first index with no
		 * matching well. Raw graphs draw only the raw curve and ignore the toggles.
		 */
		@Override
		public List<ScatterData> calculate() {
			CList<MeltCallAuto> calls = callsProp.get();
			List<ScatterData> curves = new LinkedList<ScatterData>();
			if (calls == null) {
				return curves;
			}
			int i = 0;
			for (MeltCallAuto call : calls) {
				if (call == null) {
					i++;
					continue;
				}
				
				List<Vec> data = null;
				
				if (i >= wells.get().size()) {
					break;
				}
				// A well without a sample is drawn in the blank-well colour.
				Sample sample = wells.get().get(i).sample().get();
				Color seriesColor;
				if (sample == null) {
					seriesColor = PCRViewUtils.blankWellColor();
				} else {
					seriesColor = sample.color().get();
				}
				
				Color seriesColorFaint = null;
				
				if (differentiate) {
					// The raw derivative is drawn when raw is on. The smooth derivative is drawn
					// when smooth is on or raw is off, so at least one derivative curve always
					// appears.
					if (raw.get()) {
						data = new LinkedList<Vec>(call.rawDifferentiatedCurve().get());
						curves.add(ScatterDataDefault.line(i, data, seriesColor, stroke));
					}
					if (smooth.get() || !raw.get()) {
						data = new LinkedList<Vec>(call.smoothDifferentiatedCurve().get());
						curves.add(ScatterDataDefault.line(i, data, seriesColor, stroke));
					}
					
					// Peaks are drawn as filled circles at (temperature, amplitude). Each peak's
					// index pair then marks the span of the smoothed curve, from index 'from' up
					// to but not including 'to', redrawn thick and half transparent.
					if (peaks.get()) {
						data = new LinkedList<Vec>();
						for (MeltPeak peak : call.meltPeaks().get()) {
							data.add(Vecs.xy(peak.getTemperature(), peak.getAmplitude()));
						}
						curves.add(ScatterDataDefault.points(i, data, seriesColor,
								ScatterDataDefault.FILLED_CIRCLE_STAMP));
						
						CList<int[]> peakIndices = call.meltPeaksIndices().get();
						for (int ii = 0; ii < peakIndices.size(); ii++) {
							int from = peakIndices.get(ii)[0];
							int to = peakIndices.get(ii)[1];
							curves.add(ScatterDataDefault.line(i,
									((CList<Vec>) call.smoothDifferentiatedCurve().get()).subList(from, to),
									GeneralUtils.transparentColor(seriesColor, 0.5f),
									strokeThick));
						}
					}
				} else {
					data = new LinkedList<Vec>(call.rawCurve().get());
					curves.add(ScatterDataDefault.line(i, data, seriesColor, stroke));
				}
				i++;
			}
			
			// Vertical split lines appear only on the derivative graph and only when thresholds
			// are not used for clustering. Each line spans the lowest to the highest y of all
			// curves drawn. For example, y bounds of -0.2 to 3.5 and a split at 78.4 give a line
			// from (78.4, -0.2) to (78.4, 3.5).
			if (differentiate && !useThresholds.get()) {
				double min = Double.POSITIVE_INFINITY;
				double max = Double.NEGATIVE_INFINITY;
				
				for (ScatterData d : curves) {
					if (d.size() > 0) {
						if (d.bounds().getMinY() < min) {
							min = d.bounds().getMinY();
						}
						if (d.bounds().getMaxY() > max) {
							max = d.bounds().getMaxY();
						}
					}
				}
				
				for (int ii = 0; ii < splitTemperatures.get().size(); ii ++) {
					double temperature = splitTemperatures.get().get(ii);
					List<Vec> data = new LinkedList<Vec>();
					data.add(Vecs.xy(temperature, min));
					data.add(Vecs.xy(temperature, max));
					// Id -1 marks the line as not belonging to any call, so the tooltip
					// transformer returns null for it.
					curves.add(ScatterDataDefault.line(-1, data, Color.black, stroke));
					i++;
				}
			}
			
			return curves;
		}		
	}

}
