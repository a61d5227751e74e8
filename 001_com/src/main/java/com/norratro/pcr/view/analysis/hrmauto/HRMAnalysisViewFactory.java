/*
 * Builds the Swing views for an HRMAutoAnalysis: a joined results table, three curve graphs, a
 * cluster scatter plot, two plate maps, a problem list and controls for editing genotypes. Every
 * view reads the model through property paths that start from one analysis reference, so the views
 * follow the analysis as it changes. makeView ties all of them to a single set of well indices, so
 * selecting wells in the table, a plate, a graph or a problem row marks the same wells everywhere.
 * The graphs get their data from CurvesCalculation and ScatterCalculation. Both walk the calls and
 * the wells together by index and pick each call's color from the chosen ColorHRMSeriesBy mode.
 * The public graph builders repeat the same reference setup so they can be used on their own,
 * outside makeView.
 */
package com.norratro.pcr.view.analysis.hrmauto;

import com.norratro.gutter.ScrollingItemTracker;
import com.norratro.maths.clustering.Ellipse;
import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pattern.Position;
import com.norratro.pattern.WellHierarchy;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisExclusion;
import com.norratro.pcr.analysis.AnalysisExclusionDefault;
import com.norratro.pcr.analysis.AnalysisExclusionList;
import com.norratro.pcr.analysis.AnalysisReferenceSelection;
import com.norratro.pcr.analysis.AnalysisSelection;
import com.norratro.pcr.analysis.AnalysisSelectionList;
import com.norratro.pcr.analysis.hrmauto.HRMCall;
import com.norratro.pcr.analysis.hrmauto.HRMCluster;
import com.norratro.pcr.analysis.hrmauto.HRMGenotype;
import com.norratro.pcr.analysis.hrmauto.NormVec;
import com.norratro.pcr.analysis.hrmauto.impl.AutoMeltNormalisationInterval;
import com.norratro.pcr.analysis.hrmauto.impl.HRMAutoAnalysis;
import com.norratro.pcr.analysis.hrmauto.impl.HRMAutoAnalysisSettings;
import com.norratro.pcr.analysis.hrmauto.impl.HRMAutoGenotypeDefault;
import com.norratro.pcr.analysis.hrmauto.impl.HRMCallDefault;
import com.norratro.pcr.analysis.hrmauto.impl.IgnorableProblemWithSelection;
import com.norratro.pcr.analysis.hrmauto.impl.ManualGenotypeOrigin;
import com.norratro.pcr.analysis.hrmauto.impl.NormalisationSetting;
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
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Stroke;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.RowSorter;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.HitTest;
import org.tornetro.graph.HitTester;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.generic.axis.Axis;
import org.tornetro.graph.axis.AxisStyler;
import org.tornetro.graph.axis.AxisTickStyler;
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
import org.tornetro.graph.scatter.ScatterGraphUtils;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.graph.threshold.impl.CoordinateThresholdDefault;
import org.tornetro.graph.threshold.impl.CoordinateThresholdMover;
import org.tornetro.graph.threshold.impl.IntervalThresholdDefault;
import org.tornetro.graph.threshold.impl.IntervalThresholdMover;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemTableRowView;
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
import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.IconAndHTMLCellRenderer;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Pair;
import org.tornetro.util.PropUtils;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.Views;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.list.impl.ListButtonsViewFactory;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.primitive.impl.NumberPropSpinnerEditor;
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
 * Factory for views of {@link HRMAutoAnalysis analyses}
 */
public class HRMAnalysisViewFactory {

	/**
	 * Build a view of {@link HRMCall calls} corresponding to the {@link Well wells}
	 * in a {@link HRMAutoAnalysis}.
	 * 
	 * @param model model indicating an {@link HRMAutoAnalysis}
	 * @param wellSelection possible selection, if already available, or null
	 * @return table view of the calls
	 */
	public static MultiSelectionListTableView makeCallView(final Reference<? extends HRMAutoAnalysis> model, 
			SetProp<Integer> wellSelection) {
		// Get the calls
		Reference<CList<HRMCall>> calls = 
				PathPropBuilder.listFromRef(HRMCall.class, model).toRef(HRMAutoAnalysis.toCalls);
		
		// Get corresponding wells
		Reference<CList<Well>> wells = 
				PathPropBuilder.listFromRef(Well.class, model).
					via(HRMAutoAnalysis.toExperiment).
					via(Experiment.toSampleData).
					toRef(SampleData.toWells);
		
		// Build the selection, if it wasn't there
		
		if (wellSelection == null) {
			// Well selection
			wellSelection = SetPropEnforcedSelection.create("wellIndices", wells.value(), PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
			// A selection is only created here when the caller passed none; a caller that supplies
			// its own selection keeps it as it is, and that is how makeView shares one selection
			// between this table and its other views.
			wellSelection.get().features().putMetadata("Do not undo");
		}
		
		// Layout, indicating positions of wells
		ListTableModel plateNameModel = 
				PCRViewUtils.buildPositionModel(
						// Get layout
						PathPropBuilder.fromRef(Layout.class, model).
							via(HRMAutoAnalysis.toExperiment).
							via(Experiment.toRun).
							toRef(Run.toLayout), 
						// Get number of wells
						PathPropBuilder.fromRef(Integer.class, model).
							via(HRMAutoAnalysis.toExperiment).
							via(Experiment.toRun).
							via(Run.toSummary).
							to(DeviceSummary.toWellCount));
		
		// Selected target
		Prop<PCRTarget> selectedTarget = 
				PathPropBuilder.fromRef(PCRTarget.class, model).
					via(HRMAutoAnalysis.toHRMSettings).
					to(HRMAutoAnalysisSettings.toTarget);
		
		// Each ListTableModel built below supplies a block of columns. ColumnCompositeTableModel
		// later joins the blocks side by side in the order of the tableModels list.
		BeanRowView callRowView = new BeanRowView<HRMCall>(new HRMCallDefault());
		ListTableModel callsModel = new ListTableModel<HRMCall>(calls, callRowView);
		
		// Unlike the other models, the wells model takes the plain value of the wells path rather
		// than the reference, and it passes extra constructor arguments including a localised
		// header.
		BeanRowView wellRowView = new BeanRowView<Well>(new Well());
		ListTableModel wellsModel = new ListTableModel<Well>(wells.value(), wellRowView, true,
				Messages.getString("HRMAnalysisViewFactory.number_hash"), 1);
		
		// Exclusions 
		Reference<CList<AnalysisExclusion>> exclusions = PathPropBuilder.listFromRef(AnalysisExclusion.class, model).
			via(HRMAutoAnalysis.toHRMSettings).via(HRMAutoAnalysisSettings.toExclusions).toRef(AnalysisExclusionList.toExclusions);
		BeanRowView exclusionRowView = new BeanRowView<AnalysisExclusion>(new AnalysisExclusionDefault());
		ListTableModel exclusionsModel = new ListTableModel<AnalysisExclusion>(exclusions, exclusionRowView);
		
		// Model of well types (sample, target, etc)
		
		// Targets corresponding to selectedTarget
		Calculation<List<PCRTarget>> calculatedTargets = BuildCalculation.on(selectedTarget).returning(new Source<List<PCRTarget>>() {
			@Override
			public List<PCRTarget> get() throws NoInstanceAvailableException {
				List<PCRTarget> result = new ArrayList<PCRTarget>(1);
				PCRTarget target = selectedTarget.get();
				// With no target selected the list stays empty rather than holding a null entry.
				if (target != null) {
					result.add(target);
				}
				return result;
			}
		});
		
		// Keeps track of target
		ListPropDefault<PCRTarget> targetsProp = ListPropDefault.calculated(PCRTarget.class, "selectedTargetAsList", calculatedTargets);
		
		// Actual model of well types
		ListTableModel plateTypeModel = SampleDataDefaultViewFactory.makeWellTypesTableModel(wells, targetsProp);
		
		// Manual genotypes are kept one entry per well index; the assign and clear actions in
		// makeView write into this same list by well index.
		Reference<CList<HRMGenotype>> plateGenotype =
				PathPropBuilder.listFromRef(HRMGenotype.class, model).
					via(HRMAutoAnalysis.toHRMSettings).
					toRef(HRMAutoAnalysisSettings.toManualGenotypesByWell);
		
		// This row view is built from a class and a single localised header, unlike the bean row
		// views above, which take a prototype object.
		TableRowViewDirect plateGenotypeRowView = new TableRowViewDirect<HRMGenotype>(HRMGenotype.class, 
				Messages.getString("HRMAnalysisViewFactory.assigned_genotype"));
		ListTableModel plateGenotypeModel = new ListTableModel<HRMGenotype>(plateGenotype, plateGenotypeRowView);
		
		// Information about selections used as reference
		Reference<CList<AnalysisSelection>> referenceSelections = 
				PathPropBuilder.listFromRef(AnalysisSelection.class, model).
					via(HRMAutoAnalysis.toHRMSettings).
					via(HRMAutoAnalysisSettings.toReferenceWells).
					toRef(AnalysisSelectionList.toSelections);
		// The rows are AnalysisSelection values, but the bean row view takes an
		// AnalysisReferenceSelection prototype.
		BeanRowView refRowView = new BeanRowView<AnalysisReferenceSelection>(new AnalysisReferenceSelection());
		ListTableModel referenceSelectionModel = new ListTableModel<AnalysisSelection>(referenceSelections, refRowView);
		
		// Inferred clusters, one per well index; the curve and scatter calculations index this
		// same list by well index when coloring.
		Reference<CList<HRMCluster>> plateGenotypeClusterList =
			PathPropBuilder.listFromRef(HRMCluster.class, model).
				toRef(HRMAutoAnalysis.toInferredGenotypesByWell);
		
		TableRowViewDirect plateClusterRowView = new TableRowViewDirect<HRMCluster>(HRMCluster.class, 
				Messages.getString("HRMAnalysisViewFactory.inferred_genotype"));
		ListTableModel plateClusterModel = new ListTableModel<HRMCluster>(plateGenotypeClusterList, plateClusterRowView);
		
		// The order of this list sets the column order of the joined table. ResultsColumnLayout
		// and the initial sort in makeView refer to fixed column indices (10 and 11), so
		// inserting, removing or reordering a model shifts the columns those indices point at.
		List<ListTableModel> tableModels = new LinkedList<ListTableModel>();
		tableModels.add(exclusionsModel);
		tableModels.add(plateNameModel);
		tableModels.add(wellsModel);
		tableModels.add(plateTypeModel);
		tableModels.add(callsModel);
		tableModels.add(referenceSelectionModel);
		tableModels.add(plateGenotypeModel);
		tableModels.add(plateClusterModel);
		
		ColumnCompositeTableModel compositeModel = new ColumnCompositeTableModel(tableModels);
		
		// Table of results
		MultiSelectionListTableView result = new MultiSelectionListTableView(compositeModel, wellSelection, new ResultsColumnLayout(), true);
		
		// One colored-background renderer instance is shared by both genotype classes.
		ColoredBackgroundCellRenderer coloredRenderer = new ColoredBackgroundCellRenderer();
		// Position cells get a plain default renderer, registered for that class directly.
		result.setDefaultRenderer(Position.class, new DefaultTableCellRenderer());
		result.setDefaultRenderer(HRMGenotype.class, coloredRenderer);
		result.setDefaultRenderer(HRMAutoGenotypeDefault.class, coloredRenderer);
		// Inferred cluster cells show the cluster's scatter marker, drawn in the cluster color and
		// picked by the cluster index, next to the cluster name.
		result.setDefaultRenderer(HRMCluster.class, 
				new IconAndHTMLCellRenderer(
						new IconAndHTMLRenderer() {
							@Override
							public boolean canRender(Object value) {
								// Only HRMCluster values are accepted, and the casts in getIcon
								// and getHTML rely on this check.
								return value instanceof HRMCluster;
							}
							@Override
							public Icon getIcon(final Object value) {
								// The index and the color are read once, when the icon is created.
								// The icon keeps those values even if the cluster changes later,
								// until the cell is rendered again.
								final int index = ((HRMCluster) value).index().get();
								final Color color = ((HRMCluster) value).color().get();
								return new Icon() {
									@Override
									public int getIconWidth() {
										return 10;
									}
									@Override
									public int getIconHeight() {
										return 10;
									}
									@Override
									public void paintIcon (Component c, Graphics g, int x, int y) {
										// Moves the origin to the centre of the 10 by 10 box so
										// that the stamp, which is painted relative to the origin,
										// ends up centred. The opposite translate afterwards puts
										// the Graphics back for the rest of the cell painting.
										g.translate(x + getIconWidth() / 2, y + getIconHeight() / 2);
										g.setColor(color);
										ScatterDataDefault.defaultStamp(index).paint((Graphics2D) g, new Integer(0), 0);
										g.translate(-x - getIconWidth() / 2, -y - getIconHeight() / 2);
									}									
								};
							}
							@Override
							public String getHTML(Object value) {
								// The cluster name is returned as is and used as the cell's HTML
								// text.
								return ((HRMCluster) value).name().get();
							}
						}));
		
		// Called after the custom renderers above, so any renderer it sets for a class already
		// configured here replaces the one set above.
		SampleDataDefaultViewFactory.setRenderersForWells(result);
		
		return result;
	}
	
	/**
	 * Build full view of an {@link HRMAutoAnalysis}
	 * 
	 * @param model model indicating an {@link HRMAutoAnalysis}
	 * @return composite view of the analysis
	 */
	public static JView makeView(final Reference<? extends HRMAutoAnalysis> model) {
		// Store all the views that will go inside the main one
		final List<View> views = new LinkedList<View>();
		
		// Get the calls
		final Reference<CList<HRMCall>> calls = 
				PathPropBuilder.listFromRef(HRMCall.class, model).toRef(HRMAutoAnalysis.toCalls);
		
		// Get corresponding wells
		final Reference<CList<Well>> wells = 
				PathPropBuilder.listFromRef(Well.class, model).
					via(HRMAutoAnalysis.toExperiment).
					via(Experiment.toSampleData).
					toRef(SampleData.toWells);
		
		// Well selection
		SetProp<Integer> wellSelection = SetPropEnforcedSelection.create("wellIndices", wells.value(), PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
		wellSelection.get().features().putMetadata("Do not undo");
		
		// Layout, indicating positions of wells
		final Reference<Layout> layout = PathPropBuilder.fromRef(Layout.class, model).
							via(HRMAutoAnalysis.toExperiment).
							via(Experiment.toRun).
							toRef(Run.toLayout);
						
		// Get number of wells
		final Prop<Integer> wellCount = PathPropBuilder.fromRef(Integer.class, model).
							via(HRMAutoAnalysis.toExperiment).
							via(Experiment.toRun).
							via(Run.toSummary).
							to(DeviceSummary.toWellCount);
		
		// Analysis settings
		// Used on plate
		final Reference<CList<HRMGenotype>> manualGenotypes =
				PathPropBuilder.listFromRef(HRMGenotype.class, model).
					via(HRMAutoAnalysis.toHRMSettings).
					toRef(HRMAutoAnalysisSettings.toManualGenotypesByWell);
				
		final Reference<CList<HRMCluster>> clusters =
				PathPropBuilder.listFromRef(HRMCluster.class, model).
					toRef(HRMAutoAnalysis.toInferredGenotypesByWell);
		
		// Make view of calls
		
		final MultiSelectionListTableView callView = makeCallView(model, wellSelection);
		// The call table gets the same wellSelection as every other view built in this method, and
		// that shared selection is what links the table, the plates, the graphs and the problem
		// list.
		views.add(callView);
		
		// Summary table of problems for this analysis
		final Reference<CList<Problem>> problems = PathPropBuilder.listFromRef(Problem.class, model).toRef(Analysis.toProblems);
		// The problem table is registered in views, like every child view, so the composite
		// returned at the end holds it.
		final ListTableView problemView = ProblemTableRowView.makeProblemTable(problems, 128);
		views.add(problemView);
		
		// Selecting exactly one problem row that carries a selection replaces the well selection
		// with that problem's wells. Selecting several rows or none leaves the well selection
		// unchanged.
		problemView.getComponent().getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				int[] rows = problemView.getComponent().getSelectedRows();
				if (rows.length == 1) {
					// Selected a row in the problem table. Set the corresponding selection.
					Problem problem = problems.value().get().get(rows[0]);
					if (problem instanceof IgnorableProblemWithSelection) {
						wellSelection.get().replace(((IgnorableProblemWithSelection) problem).associatedSelection());
					}
				}
			}
		});
		
		// Repeats the same handling on mouse clicks. A click on a row that is already selected
		// fires no selection event, so without this listener its wells could not be re-applied.
		problemView.getComponent().addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int[] rows = problemView.getComponent().getSelectedRows();
				if (rows.length == 1) {
					// Selected a row in the problem table. Set the corresponding selection.
					Problem problem = problems.value().get().get(rows[0]);
					if (problem instanceof IgnorableProblemWithSelection) {
						wellSelection.get().replace(((IgnorableProblemWithSelection) problem).associatedSelection());
					}
				}
			}
			@Override
			public void mousePressed(MouseEvent e) {}
			@Override
			public void mouseReleased(MouseEvent e) {}
			@Override
			public void mouseEntered(MouseEvent e) {}
			@Override
			public void mouseExited(MouseEvent e) {}
		});
		
		final JScrollPane problemScroller = new JScrollPane(problemView.getComponent());
		// A tiny preferred size lets the scroll pane shrink to whatever room its card gives it,
		// instead of asking for the table's full height.
		problemScroller.setPreferredSize(new Dimension(10, 10));
		
		final Reference<HRMAutoAnalysisSettings> settings = 
				PathPropBuilder.fromRef(HRMAutoAnalysisSettings.class, model).
				toRef(HRMAutoAnalysis.toHRMSettings);
		// Available targets
		final Prop<CList<PCRTarget>> targets = Props.listFromRef(PCRTarget.class, model).
				via(HRMAutoAnalysis.toExperiment).
				via(Experiment.toSampleData).
				to(SampleData.toTargets);
		
		// An editable path, so a target picked in the combo is written back into the analysis
		// settings.
		final Prop<PCRTarget> selectedTarget = PathPropBuilder.editableFromRef(PCRTarget.class, settings).to(HRMAutoAnalysisSettings.toTarget);
		
		final ListComboView<PCRTarget> targetCombo = ListComboView.create(PCRTarget.class, targets, selectedTarget);
		views.add(targetCombo);
		
		// The color mode is view-only state held in its own prop, starting at CLASSIFIER, and it
		// is not stored in the analysis. The double cast only adjusts the generic type returned by
		// PropImmutable.editable.
		final PropImmutable<ColorHRMSeriesBy> colorBy = 
			(PropImmutable<ColorHRMSeriesBy>) (PropImmutable<?>)
				PropImmutable.editable(ColorHRMSeriesBy.class, "colorBy", ColorHRMSeriesBy.CLASSIFIER);
		
		// The modes offered in the combo. MOUNT and CORRESPONDENCE_CLUSTER are listed only when
		// PCR.godModeEnabled() is true, although both calculations handle all five modes.
		List<ColorHRMSeriesBy> cByValues = new ArrayList<ColorHRMSeriesBy>();
		cByValues.add(ColorHRMSeriesBy.CLASSIFIER);
		cByValues.add(ColorHRMSeriesBy.SAMPLE);
		cByValues.add(ColorHRMSeriesBy.MANUAL_GENOTYPE);
		if (PCR.godModeEnabled()) {
			cByValues.add(ColorHRMSeriesBy.MOUNT);			
			cByValues.add(ColorHRMSeriesBy.CORRESPONDENCE_CLUSTER);			
		}
		
		final Prop<CList<ColorHRMSeriesBy>> cByValuesProp = ListPropDefault.create(ColorHRMSeriesBy.class, "colorList", new CListDefault(cByValues));
		
		final ListComboView<ColorHRMSeriesBy> colorByCombo = ListComboView.create(ColorHRMSeriesBy.class, cByValuesProp, colorBy);
		views.add(colorByCombo);
		
		// Toggle on showing 3 temperature changepoints, on analyses that are capable
		final Prop<Boolean> showTriLineCuts = 
				PathPropBuilder.editableFromRef(Boolean.class, model).
					via(HRMAutoAnalysis.toHRMSettings).
					to(HRMAutoAnalysisSettings.toShowTriLineCuts);
		
		// Difference graph
		final GraphStuff differenceStuff = buildGraph(views, wellSelection, calls, wells,
				HRMCall.toCurve, colorBy, manualGenotypes.value(), clusters.value(), layout.value(), wellCount, true, true, null);
		
		// Normalized graph
		final GraphStuff normalisedStuff = buildGraph(views, wellSelection, calls, wells,
				HRMCall.toNormalisedCurve, colorBy, manualGenotypes.value(), clusters.value(), layout.value(), wellCount, true, false, null);
		
		// Melt graph
		final GraphStuff meltStuff = buildGraph(views, wellSelection, calls, wells,
				HRMCall.toRawCurve, colorBy, manualGenotypes.value(), clusters.value(), layout.value(), wellCount, true, false, showTriLineCuts);
		
		// Classifier graph
		final GraphStuff clusteringStuff = buildScatterPlot(views, wellSelection, calls, wells,
				HRMCall.toCluster, colorBy, manualGenotypes.value(), clusters.value(), layout.value(), wellCount);
		
		// Plate panel
		JPanel plateSampleView = makePlateSamplePanel(views, layout, wellSelection, wells);
		
		// Plate panel
		JPanel plateGenotypeView = makePlateGenotypePanel(views, layout, wellSelection, clusters);

		// Panel of results
		
		PCR.ExportButton exportButton = PCR.exportButtonAndCopyKeysFor(callView.getComponent(), TAControl.EXPORTER);
		
		// Exclusions buttons
		Prop<CList<AnalysisExclusion>> exclusions = PathPropBuilder.listFromRef(AnalysisExclusion.class, model).
			via(HRMAutoAnalysis.toHRMSettings).via(HRMAutoAnalysisSettings.toExclusions).to(AnalysisExclusionList.toExclusions);
		
		// Two buttons built by the same helper; the boolean chooses between adding the selected
		// wells to the analysis exclusions and removing them.
		JButton addToExclusions = PCR.exclusionBySelectionButton(wellSelection, exclusions, true);
		JButton removeFromExclusions = PCR.exclusionBySelectionButton(wellSelection, exclusions, false);
		
		// Sort table by column 11, ignore error if the column was not present
		RowSorter<?> rowSorter = callView.getComponent().getRowSorter();
		try {
			// toggleSortOrder takes a model column index, and 11 is the column that
			// ResultsColumnLayout sizes as the inferred genotype, so the table opens sorted by it.
			rowSorter.toggleSortOrder(11);
		} catch (IndexOutOfBoundsException e) {
		}
		
		// The actual scroller to add
		JScrollPane scroller = new JScrollPane(callView.getComponent());
		
		// Track selections in the tables
		ScrollingItemTracker tracker = new ScrollingItemTracker(wells, wellSelection, scroller, rowSorter);
		// The tracker receives this table's scroller and row sorter together with the shared wells
		// and selection, which ties it to this one table.
		views.add(tracker);
		
		JPanel tableView = PCRViewUtils.buildTableTrackerExport(scroller, tracker.getComponent(),
					addToExclusions, removeFromExclusions, exportButton);
		
		// Columns 1 to 3 hold the target label and combo, column 4 is a growing spacer that pushes
		// the color-by controls to the right edge, and columns 5 to 7 hold those controls; there
		// is a single row.
		FormLayout settingsLayout = new FormLayout(
				"right:pref, 3dlu, 130px " + //1-3
				", fill:0dlu:grow" + //4 push
				", right:pref, 3dlu, 200px", //5-7

				"pref");
		DefaultFormBuilder settingsBuilder = new DefaultFormBuilder(settingsLayout);

		CellConstraints cc = new CellConstraints();

		// The target chooser is only placed when analysis settings may be edited. The combo is
		// still built and registered in views either way.
		if (PCR.settings().canEditAnalysisSettings()) {
			settingsBuilder.add(new JLabel(Messages.getString("HRMAnalysisViewFactory.target")), cc.xy(1, 1)); //$NON-NLS-1$
			settingsBuilder.add(targetCombo.getComponent(), cc.xy(3, 1));
		}
		
		settingsBuilder.add(new JLabel(Messages.getString("HRMAnalysisViewFactory.color_by_label")), cc.xy(5, 1));  //$NON-NLS-1$
		settingsBuilder.add(colorByCombo.getComponent(), cc.xy(7, 1));

		final JPanel cardTop = settingsBuilder.getPanel();
		// A top inset of 5 only; the other sides have none.
		cardTop.setBorder(new EmptyBorder(5, 0, 0, 0));

		// Panel of cards for use on left side (table and plate)
		List<CardComponent> resultCards = new ArrayList<CardComponent>();
		// Left-hand cards: the results table with its buttons, and the two plate maps, each plate
		// wrapped in its own scroll pane.
		resultCards.add(new CardComponent(tableView, Messages.getString("HRMAnalysisViewFactory.results"))); //$NON-NLS-1$
		resultCards.add(new CardComponent(new JScrollPane(plateSampleView), Messages.getString("HRMAnalysisViewFactory.samples"))); //$NON-NLS-1$
		resultCards.add(new CardComponent(new JScrollPane(plateGenotypeView), Messages.getString("HRMAnalysisViewFactory.genotypes"))); //$NON-NLS-1$

		// Make cards with no shared settings component
		CardsBuilderComponent resultsComp = CardsBuilder.build(resultCards);

		// Problem summary
		final JView problemSummary = 
				ProblemsSummaryViewFactory.makeView(problems.value());
		// The summary view is registered like the other children and then used as the header of
		// the problems card.
		views.add(problemSummary);

		// Panel of cards for use in core area (graphs)
		List<CardComponent> graphCards = new ArrayList<CardComponent>();
		// The clustering card has a text title. The problems card is given the summary view's
		// component where the other cards take a title string.
		graphCards.add(new CardComponent(clusteringStuff.getComponent(), Messages.getString("HRMAnalysisViewFactory.clustering"))); //$NON-NLS-1$
		graphCards.add(new CardComponent(problemScroller, problemSummary.getComponent()));
		

		// An advanced panel of algorithm settings, built only when PCR.godModeEnabled() is true.
		// Every editor in it writes straight into the analysis settings through editable paths, so
		// changing one changes the analysis.
		if (PCR.godModeEnabled()) {
			JPanel p = new JPanel();
			// Seven rows of label and editor pairs, with two columns and 10 pixel gaps. GridLayout
			// fills the rows left to right, so the order of the g.add calls below sets the layout.
			JPanel g = new JPanel(new GridLayout(7, 2, 10, 10));
			
			Prop<Boolean> showCurvesOnly = 
					PathPropBuilder.editableFromRef(Boolean.class, model).
						via(HRMAutoAnalysis.toHRMSettings).
						to(HRMAutoAnalysisSettings.toShowShapeOnly);
			
			// Minimum confidence, shown under a label that calls it a confidence in the unit
			// interval.
			Prop<Double> confProp = PathPropBuilder.editableFromRef(Double.class, model).
					via(HRMAutoAnalysis.toHRMSettings).
					to(HRMAutoAnalysisSettings.toMinConf);
			Prop<Integer> backPProp = PathPropBuilder.editableFromRef(Integer.class, model).
					via(HRMAutoAnalysis.toHRMSettings).
					to(HRMAutoAnalysisSettings.toBackgroundPolynomialPower);
			Prop<Integer> nseProp = PathPropBuilder.editableFromRef(Integer.class, model).
					via(HRMAutoAnalysis.toHRMSettings).
					to(HRMAutoAnalysisSettings.toNumLineSegments);
			Prop<Boolean> showNormalizingProp = 
					PathPropBuilder.editableFromRef(Boolean.class, model).
						via(HRMAutoAnalysis.toHRMSettings).
						to(HRMAutoAnalysisSettings.toShowNormalizingCurves);
			
			Prop<NormalisationSetting> normProp =
					PathPropBuilder.editableFromRef(NormalisationSetting.class, model).
					via(HRMAutoAnalysis.toHRMSettings).
					to(HRMAutoAnalysisSettings.toDoNormalisation);
			
			BooleanPropCheckboxEditor curvesEditor = BooleanPropCheckboxEditor.create(showCurvesOnly, 
					Props.create("showShapeOnlyName", Messages.getString("HRMAnalysisViewFactory.show_shape_only_clusters"))); //$NON-NLS-1$
			views.add(curvesEditor);
			
			// This checkbox edits the same showTriLineCuts prop that the melt graph uses to draw
			// change points.
			BooleanPropCheckboxEditor meltEditor = BooleanPropCheckboxEditor.create(showTriLineCuts, 
					Props.create("showTriLineName", Messages.getString("HRMAnalysisViewFactory.show_3_line_changepoints")));
			views.add(curvesEditor);
			
			BooleanPropCheckboxEditor normEditor = BooleanPropCheckboxEditor.create(showNormalizingProp, 
					Props.create("showNormProp", Messages.getString("HRMAnalysisViewFactory.show_normalization_curves")));
			views.add(normEditor);
			
			// The fixed set of normalisation choices offered in the combo, in this order.
			final Prop<CList<NormalisationSetting>> normValueProp =
					Props.createList(NormalisationSetting.class, "settings", new CListDefault<NormalisationSetting>(Arrays.asList(
							NormalisationSetting.BILINEAR_BEZIER,
							NormalisationSetting.RESCALE,
							NormalisationSetting.LEASTSQUARES,
							NormalisationSetting.NONE
					)));
			
			ListComboView<NormalisationSetting> normCombo = 
					ListComboView.create(NormalisationSetting.class, normValueProp, normProp);
			
			views.add(normCombo);
			
			NumberPropSpinnerEditor<Double> nameConfEditor = 
					NumberPropSpinnerEditor.createDouble(confProp,
							Props.create("confEName", false)); //$NON-NLS-1$

			views.add(nameConfEditor);

			// nameNseEditor edits the background polynomial power and nameNse2Editor edits the
			// number of line segments, matching the labels they get in the grid below.
			NumberPropSpinnerEditor<Integer> nameNseEditor = 
					NumberPropSpinnerEditor.createInteger(backPProp,
							Props.create("nseName", false)); //$NON-NLS-1$

			views.add(nameNseEditor);
			
			NumberPropSpinnerEditor<Integer> nameNse2Editor = 
					NumberPropSpinnerEditor.createInteger(nseProp,
							Props.create("nse2Name", false)); //$NON-NLS-1$

			views.add(nameNse2Editor);
			
			// Empty labels fill the left cell of each checkbox row, because each checkbox carries
			// its own text from the name prop it was created with.
			g.add(new JLabel("")); //$NON-NLS-1$
			g.add(curvesEditor.getComponent());
			
			g.add(new JLabel("")); //$NON-NLS-1$
			g.add(meltEditor.getComponent());
			
			g.add(new JLabel("")); //$NON-NLS-1$
			g.add(normEditor.getComponent());
			
			g.add(new JLabel(Messages.getString("HRMAnalysisViewFactory.normalize_curves"))); //$NON-NLS-1$
			g.add(normCombo.getComponent());
			
			g.add(new JLabel(Messages.getString("HRMAnalysisViewFactory.background_polynomial_power"))); //$NON-NLS-1$
			g.add(nameNseEditor.getComponent());
			
			g.add(new JLabel(Messages.getString("HRMAnalysisViewFactory.number_of_line_segments"))); //$NON-NLS-1$
			g.add(nameNse2Editor.getComponent());

			g.add(new JLabel(Messages.getString("HRMAnalysisViewFactory.confidence_in_unit_interval"))); //$NON-NLS-1$
			g.add(nameConfEditor.getComponent());
			
			// The grid goes inside a plain JPanel with its default FlowLayout, so it keeps its
			// preferred size instead of stretching to fill the card.
			p.add(g);
			
			// The advanced card is wrapped in a scroll pane so all seven rows stay reachable when
			// the card is small.
			graphCards.add(new CardComponent(new JScrollPane(p), Messages.getString("HRMAnalysisViewFactory.advanced"))); //$NON-NLS-1$
		}
		
		// The settings bar built above, holding the target and color-by controls, is passed as the
		// shared top component of these graph cards.
		CardsBuilderComponent graphs = CardsBuilder.build(graphCards, cardTop);

		List<CardComponent> curveCards = new ArrayList<CardComponent>();
		// The difference, normalized and melt graphs, in that order, share one card set and have
		// no shared top component.
		curveCards.add(new CardComponent(differenceStuff.getComponent(), Messages.getString("HRMAnalysisViewFactory.difference"))); //$NON-NLS-1$
		curveCards.add(new CardComponent(normalisedStuff.getComponent(), Messages.getString("HRMAnalysisViewFactory.normalized"))); //$NON-NLS-1$
		curveCards.add(new CardComponent(meltStuff.getComponent(), Messages.getString("HRMAnalysisViewFactory.melt"))); //$NON-NLS-1$

		// Make cards with no shared settings component
		CardsBuilderComponent curve = CardsBuilder.build(curveCards);
		// Panel of genotypes
		
		Prop<CList<HRMGenotype>> editableGenotypes =
				Props.editableListFromRef(HRMGenotype.class, model).
						via(HRMAutoAnalysis.toHRMSettings).
						to(HRMAutoAnalysisSettings.toGenotypes);
				
		// The genotype table shows editable HRMGenotype values from the analysis settings, using a
		// prototype of the default genotype class for its columns.
		BeanRowView genotypeRowView = new BeanRowView<HRMAutoGenotypeDefault>(new HRMAutoGenotypeDefault());
		
		// Table of genotypes for the model 
		SingleSelectionListTableView<HRMGenotype> genotypesView = SingleSelectionListTableView.create(HRMGenotype.class, 
				editableGenotypes, genotypeRowView, new HRMGenotypeColumnLayout());
		
		// Source of new genotypes for the model
		Source<HRMGenotype> newGenotypeSource = new Source<HRMGenotype>() {

			// A new genotype gets the default graph color for the next list position, so the nth
			// genotype added takes default color n, plus a fixed localised short name.
			@Override
			public HRMGenotype get() throws NoInstanceAvailableException {
				HRMAutoGenotypeDefault result = new HRMAutoGenotypeDefault();
				int index = 0;
				CList<HRMGenotype> list = editableGenotypes.get();
				if (list != null) {
					// With a null list the index stays 0, giving the first default color.
					index = list.size();
				}
				result.color().set(GraphPainterUtils.defaultColor(index));
				result.name().set(Messages.getString("HRMAnalysisViewFactory.genotype_short_name1"));
				return result;
			}
			
		};
		
		// The table, and the buttons created below from its model, are both registered in views.
		views.add(genotypesView);
		
		// Scroller for table of genotypes
		final JScrollPane scrollerGenotypes = new JScrollPane(genotypesView.getComponent());
		scrollerGenotypes.setPreferredSize(new Dimension(10, 10));
		
		// Little buttons to add/remove/etc genotypes to table
		JView addRemoveGenotypes = ListButtonsViewFactory.makeView(genotypesView.getModel(), newGenotypeSource, 
				null, false, ListButtonsViewFactory.ButtonsViewLayout.HORIZONTAL);
		// The add and remove buttons work on genotypesView's model and take new entries from
		// newGenotypeSource.
		views.add(addRemoveGenotypes);
		
		// Layout for the genotypes section
		FormLayout layoutGenotypesComp = new FormLayout(
				"fill:pref:grow", //col
				"fill:10dlu:grow, 3dlu, pref"); //rows

		// Actual object to build forms
		DefaultFormBuilder builderGenotypes = new DefaultFormBuilder(layoutGenotypesComp);
		
		// The table sits in the growing first row and the buttons sit below the 3dlu gap.
		builderGenotypes.add(scrollerGenotypes, cc.xy(1, 1));
		builderGenotypes.add(addRemoveGenotypes.getComponent(), cc.xy(1, 3));
		
		final JPanel compGenotypes = builderGenotypes.getPanel();
		// The group title is the localised name of the genotypes property of
		// HRMAutoAnalysisSettings.
		JPanel genotypes = ViewUtils.groupPane(PropUtils.localisedName(HRMAutoAnalysisSettings.class, "genotypes"), compGenotypes);

		Icon iconAdd = Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE, "actions", "go-previous");
		Icon iconClear = Views.getIconFactory().getIcon(IconFactory.IconSize.LARGE, "actions", "list-remove");
		
		// Assigns the genotype selected in the genotype table to every selected well and marks
		// each of those wells as user-added. All the work runs between Props.acquire and
		// Props.release, and the finally block releases even if an index lookup throws.
		Action actionAdd = new AbstractAction(Messages.getString("HRMAnalysisViewFactory.assign"), iconAdd) {
			@Override
			public void actionPerformed(ActionEvent event) {
				Props.acquire();
				try {
					// Works on a copy of the current selection, so replacing the lists below
					// cannot change the set being looped over.
					Set<Integer> selection = new HashSet<Integer>(wellSelection.get());
					HRMGenotype genotype = genotypesView.getModel().selectedValue().get();
					// Does nothing when no genotype is chosen in the table or no wells are
					// selected.
					if (genotype != null && !selection.isEmpty()) {
						// Get manual genotypes and allocation sources
						CList<HRMGenotype> genotypes = model.value().get().hrmSettings().get().manualGenotypesByWell().get();
						CList<ManualGenotypeOrigin> origins = model.value().get().hrmSettings().get().manualGenotypeOriginsByWell().get();
						// Change each genotype in the selection
						List<HRMGenotype> plateResult = new ArrayList<HRMGenotype>(genotypes);
						List<ManualGenotypeOrigin> originsResult = new ArrayList<ManualGenotypeOrigin>(origins);
						
						// Example: with wells {2, 5} selected and genotype G, the copies get G at
						// positions 2 and 5 and the origins get USER_ADDED at the same positions;
						// all other entries are kept.
						for (int index : selection) {
							plateResult.set(index, genotype);
							originsResult.set(index, ManualGenotypeOrigin.USER_ADDED);
						}
						
						// Replace results, firing listeners
						genotypes.replace(plateResult);
						origins.replace(originsResult);

					}
				} finally {
					Props.release();
				}
			}
		};
		final JButton addGenotypes = new JButton(actionAdd);
		addGenotypes.setVerticalTextPosition(AbstractButton.BOTTOM);
		addGenotypes.setHorizontalTextPosition(AbstractButton.CENTER);
		
		// Clears the manual genotype and its origin for every selected well by writing null at
		// those indices. Unlike assign, it does not need a genotype to be chosen, and it uses the
		// same acquire and release pattern.
		Action actionClear = new AbstractAction(Messages.getString("HRMAnalysisViewFactory.clear"), iconClear) {
			@Override
			public void actionPerformed(ActionEvent event) {
				Props.acquire();
				try {
					Set<Integer> selection = new HashSet<Integer>(wellSelection.get());
					if (!selection.isEmpty()) {
						// Get manual genotypes
						CList<HRMGenotype> genotypes = model.value().get().hrmSettings().get().manualGenotypesByWell().get();
						// Get manual origins
						CList<ManualGenotypeOrigin> origins = model.value().get().hrmSettings().get().manualGenotypeOriginsByWell().get();
						// Change each genotype in the selection
						List<HRMGenotype> plateResult = new ArrayList<HRMGenotype>(genotypes);
						List<ManualGenotypeOrigin> originsResult = new ArrayList<ManualGenotypeOrigin>(origins);
						
						for (int index : selection) {
							// A null entry means the well has no manual genotype, and the curve
							// and scatter calculations then color it with the blank-well color in
							// MANUAL_GENOTYPE mode.
							plateResult.set(index, null);
							originsResult.set(index, null);
						}
						
						// Replace results, firing listeners
						genotypes.replace(plateResult);
						origins.replace(originsResult);
					}
				} finally {
					Props.release();
				}
			}
		};
		final JButton clearGenotypes = new JButton(actionClear);
		clearGenotypes.setVerticalTextPosition(AbstractButton.BOTTOM);
		clearGenotypes.setHorizontalTextPosition(AbstractButton.CENTER);

		// Lay out all the components, 
		// top card on left, other cards on right, plots in middle
		FormLayout layoutMain;
		// When genotypes may be edited, the main form has five columns: results, a gap, the assign
		// and clear buttons, a gap, and the genotype group. Otherwise it has only the results
		// column. The growing first and last rows keep the two buttons, in rows 2 and 4, centred
		// vertically.
		if (PCR.settings().canEditAutoHRMGenotypes()) {
			layoutMain = new FormLayout(
					"fill:100px:grow" + //1 left components
					", 7dlu" + //2 gap
					", pref" + //3 buttons
					", 7dlu" + //4 gap
					", pref",  //5 right components
					"fill:0dlu:grow, pref, 3dlu, pref, fill:0dlu:grow");
		} else {
			layoutMain = new FormLayout(
					"fill:100px:grow", //1 left components
					"fill:0dlu:grow, pref, 3dlu, pref, fill:0dlu:grow");
		}
		
		FormLayout layoutMain2 = new FormLayout(
				"fill:440px:grow" + //1 curve graphs
				", 7dlu" + //2 gap
				", fill:440px:grow", //3 right components

				"fill:10dlu:grow");
		
		DefaultFormBuilder builderMain2 = new DefaultFormBuilder(layoutMain2);
		
		builderMain2.add(curve, cc.xy(1, 1));
		builderMain2.add(graphs, cc.xy(3, 1));
		
		DefaultFormBuilder builderMain = new DefaultFormBuilder(layoutMain);
		
		// The results cards span all five rows of the first column.
		builderMain.add(resultsComp, cc.xywh(1, 1, 1, 5));
		if (PCR.settings().canEditAutoHRMGenotypes()) {
			// Assign and clear are placed only under the same permission check that chose the
			// five-column layout, because columns 3 and 5 exist only in that layout.
			builderMain.add(addGenotypes, cc.xy(3, 2));
			builderMain.add(clearGenotypes, cc.xy(3, 4));
			builderMain.add(genotypes, cc.xywh(5, 1, 1, 5));
		} 
		
		JPanel component = builderMain.getPanel();
		// The main panel is adjusted by ViewUtils.outerise before it goes into the split layout.
		ViewUtils.outerise(component);
		
		// Arranges three panes: the curve cards, the graph cards, and the results and genotype
		// panel. PCR.splitPanesEnabled() is passed through to make3Panes.
		JSplitPane result = ViewUtils.make3Panes(curve, graphs, component, PCR.splitPanesEnabled());
		
		// Every child view collected in views is handed to the composite together with the root
		// split pane.
		return new CompositeView<JComponent>(views, result, false);
	}

	/**
	 * Info about how to render melt columns for a particular bean
	 * 
	 */
	
	private static class ResultsColumnLayout implements ColumnLayout {
		
		/**
		 * Sizes the columns of the joined results table by model column index.
		 */
		@Override
		public Iterable<ColumnInfo> layout(TableModel model) {
			// With fewer than four columns no sizing is applied and the table keeps its default
			// column widths.
			if (model.getColumnCount() < 4) {
				return new LinkedList<ColumnInfo>();
			}
			// Each entry gives a model column index and then three sizes. Well and position get
			// three equal sizes (60 and 40), while sample and the two genotype columns get 50, 0
			// and 10000.
			List<ColumnInfo> result = new LinkedList<ColumnInfo>();
			
			// Well is index 1
			result.add(new ColumnInfoDefault(1, 60, 60, 60));
			
			// Position is index 0
			result.add(new ColumnInfoDefault(0, 40, 40, 40));
			
			// Sample
			result.add(new ColumnInfoDefault(4, 50, 0, 10000));
			
			// Assigned genotype -- from index 10
			result.add(new ColumnInfoDefault(10, 50, 0, 10000));
			
			// Inferred genotype -- from index 11
			result.add(new ColumnInfoDefault(11, 50, 0, 10000));
			
			return result;
		}
		
	}

	/**
	 * Bundles what a graph builder returns: the data source, whose settings hold the axes and the
	 * shared selection, the graph view, and that view's Swing component.
	 */
	private static final class GraphStuff {
		ScatterGraphDataSource graphReference;
		ScatterGraphView graphView;
		JComponent component;
		
		public GraphStuff(ScatterGraphDataSource graphReference,
				ScatterGraphView graphView, JComponent component) {
			super();
			this.graphReference = graphReference;
			this.graphView = graphView;
			this.component = component;
		}

		public ScatterGraphDataSource getGraphReference() {
			return graphReference;
		}
		
		public ScatterGraphView getGraphView() {
			return graphView;
		}
		
		public JComponent getComponent() {
			return component;
		}
		
	}
	
	/**
	 * Add the interval thresholds we always use for HRM
	 * 
	 * @param references thresholds to edit
	 * @param build graph to add editing to
	 */
	private static void addTemperatureIntervalEditingToGraph(ListAndSelectionAndValueReference<?> references,
			GraphStuff build) {
		// Lets the user drag the thresholds listed in references on the graph. Each threshold
		// class is paired with the mover that edits it, and AutoMeltNormalisationInterval is moved
		// the same way as a plain interval threshold.
		MoverEditor editor = new MoverEditor(build.getGraphReference().settings(), references, "threshold"); //$NON-NLS-1$
		// Bind threshold mover
		editor.setMover(IntervalThresholdDefault.class,
				new IntervalThresholdMover());
		editor.setMover(CoordinateThresholdDefault.class,
				new CoordinateThresholdMover(false));
		editor.setMover(AutoMeltNormalisationInterval.class,
				new IntervalThresholdMover());

		
		// Registered under the key "threshold", the same key that is made active on the next line
		// and given a button below.
		build.getGraphView().add("threshold", editor, editor);  //$NON-NLS-1$
		
		build.getGraphReference().settings().get().active().set("threshold"); //$NON-NLS-1$

		// Bind button for creating threshold
		ButtonHandler buttonHandler = new ButtonHandler(5);
		
		// The button uses a small PCR icon and is added to the graph under the same "threshold"
		// key.
		ButtonOverlay buttonOverlay = new ButtonOverlay(buttonHandler, 
				PCRIcons.getImage(IconFactory.IconSize.SMALL, "pcr", "edit-h-threshold")); //$NON-NLS-1$
		
		build.getGraphView().addButton("threshold", buttonHandler, buttonOverlay); //$NON-NLS-1$
	}
	

	/**
	 * Builds the cluster scatter plot. ScatterCalculation turns each call's points into markers
	 * and adds one ellipse per cluster, the shared selection goes into the graph settings, and
	 * tooltips come from a nearest-point hit test. Both axes get a padding of 0.05 at each end.
	 */
	private static GraphStuff buildScatterPlot(final List<View> views,
			SetProp<Integer> wellSelection,
			Reference<CList<HRMCall>> callsProp,
			Reference<CList<Well>> wells,
			PathStep<HRMCall, CList<Vec>> curveReference,
			Prop<ColorHRMSeriesBy> colorBy,
			Prop<? extends CList<HRMGenotype>> manuals,
			Prop<? extends CList<HRMCluster>> clusters,
			Prop<Layout> layout,
			final Prop<Integer> wellCount
			) {
		// The prop values of the references are passed in, so the calculation listens to the props
		// themselves.
		final ScatterCalculation calc = new ScatterCalculation(callsProp.value(), wells.value(), 
				curveReference, colorBy, manuals, clusters, layout);
		
		// Putting wellSelection in the graph settings is what links selection in this plot with
		// the other views.
		final GraphSettings settings = new GraphSettings(wellSelection);
		
		settings.quality().set(true);
		// The standard empty-data message is shown when the calculation has nothing to plot.
		settings.nullData().set(PCR.standardAnalysisEmptyDataMessage());
		
		((Axis)settings.yAxis().get()).paddingMin().set(0.05);
		((Axis)settings.yAxis().get()).paddingMax().set(0.05);
		((Axis)settings.xAxis().get()).paddingMin().set(0.05);
		((Axis)settings.xAxis().get()).paddingMax().set(0.05);
		
		final ScatterGraphDataSource graphReference = 
				new ScatterGraphDataSourceDefault(settings, calc);
		
		final ScatterGraphView graphView = new ScatterGraphView(graphReference, true);
		
		// Zoom, save, selection and tooltips are enabled on the data source and view pair, in that
		// order.
		ScatterGraphActions.enableZoom(graphReference, graphView);
		PCR.enableSave(graphReference, graphView);
		// The graph is registered in views so the composite holds it, and its component is kept
		// for layout.
		views.add(graphView);
		final JComponent component = graphView.getComponent();

		((AxisStyler) graphReference.settings().get().xStyle().get()).axisTitle().
			set(Messages.getString("HRMAnalysisViewFactory.vector_1_axis_title")); //$NON-NLS-1$
		((AxisStyler) graphReference.settings().get().yStyle().get()).axisTitle().
			set(Messages.getString("HRMAnalysisViewFactory.vector_2_axis_title")); //$NON-NLS-1$
		
		ScatterGraphActions.enableSelect(graphReference, graphView);
		
		// Tooltip text is built in two stages: the id of a ScatterData becomes a (well index,
		// cluster) pair, and the pair then becomes the three values named in the header list.
		TextRenderer<ScatterData> tts = 
				TooltipHelp.transformRenderer(new Transformer<ScatterData, Pair<Integer, HRMCluster>>() {
					@Override
					public Pair<Integer, HRMCluster> transform(ScatterData value) {
						HRMCluster cluster = null;
						CList<HRMCluster> myClusters = clusters.get();
						// Ellipse outlines use id -1 (see ScatterCalculation), so negative ids get
						// no cluster lookup.
						if (myClusters != null && value.id() >= 0) {
							cluster = myClusters.get(value.id());
						}
						return new Pair<Integer, HRMCluster>(value.id(), cluster);
					}
					
				},
				Arrays.asList(
						Messages.getString("HRMAnalysisViewFactory.position"), //$NON-NLS-1$
						Messages.getString("HRMAnalysisViewFactory.sample"), //$NON-NLS-1$
						Messages.getString("HRMAnalysisViewFactory.genotype")//$NON-NLS-1$
				),
				new Transformer<Pair<Integer, HRMCluster>, Iterable<Object>>() {
					@Override
					public Iterable<Object> transform(
							Pair<Integer, HRMCluster> value) {
						// Negative ids, which here means ellipse outlines, return null instead of
						// a tooltip row.
						if (value.a() < 0) {
							return null;
						}
						List<Object> result = new ArrayList<Object>();
						
						// Position and sample names are looked up from the well index through the
						// layout, the well count and the wells list.
						result.add(PCR.positionName(value.a(), layout, wellCount));
						result.add(PCR.sampleName(value.a(), wells.value()));
						HRMCluster hrm = value.b();
						if (hrm == null) {
							// A well without a cluster shows an empty genotype cell.
							result.add(""); //$NON-NLS-1$
						} else {
							result.add(hrm.name().get());
						}
						
						return result;
					}
					
				});
		
		// Uses PointsHitTester, which picks the nearest drawn point within its pixel threshold;
		// the curve graphs pass their data source as the hit tester instead.
		ScatterGraphActions.enableTooltips(graphView, new PointsHitTester(graphReference), 
				new ScatterGraphTooltipRenderer(tts, settings));
		
		return new GraphStuff(graphReference, graphView, component);
	}
	
	/**
	 * Builds a standalone cluster scatter plot for an analysis by resolving the same references as
	 * makeView, and creates a new selection when wellSelectionx is null. The color mode is fixed
	 * to CLASSIFIER, and the views list is local, so the returned graph view is the only handle to
	 * what was built.
	 */
	public static ScatterGraphView buildClusterGraph(
			final Reference<? extends HRMAutoAnalysis> model,
			SetProp<Integer> wellSelectionx)
	{
		// Collection of views built for the graph
		final List<View> views = new LinkedList<View>();
		
		// Get the calls
		final Reference<CList<HRMCall>> calls = 
				PathPropBuilder.listFromRef(HRMCall.class, model).toRef(HRMAutoAnalysis.toCalls);
		
		// Get corresponding wells
		final Reference<CList<Well>> wells = 
				PathPropBuilder.listFromRef(Well.class, model).
					via(HRMAutoAnalysis.toExperiment).
					via(Experiment.toSampleData).
					toRef(SampleData.toWells);
		
		// Copied into a local variable so it can be replaced when null.
		SetProp<Integer> wellSelection = wellSelectionx;
		if (wellSelection == null) {
			// Well selection
			wellSelection = SetPropEnforcedSelection.create("wellIndices", wells.value(), PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
			wellSelection.get().features().putMetadata("Do not undo");
		}
		
		// Layout, indicating positions of wells
		final Reference<Layout> layout = PathPropBuilder.fromRef(Layout.class, model).
							via(HRMAutoAnalysis.toExperiment).
							via(Experiment.toRun).
							toRef(Run.toLayout);
						
		// Get number of wells
		final Prop<Integer> wellCount = PathPropBuilder.fromRef(Integer.class, model).
							via(HRMAutoAnalysis.toExperiment).
							via(Experiment.toRun).
							via(Run.toSummary).
							to(DeviceSummary.toWellCount);
		
		// Analysis settings
		// Used on plate
		final Reference<CList<HRMGenotype>> manualGenotypes =
				PathPropBuilder.listFromRef(HRMGenotype.class, model).
					via(HRMAutoAnalysis.toHRMSettings).
					toRef(HRMAutoAnalysisSettings.toManualGenotypesByWell);
				
		final Reference<CList<HRMCluster>> clusters =
				PathPropBuilder.listFromRef(HRMCluster.class, model).
					toRef(HRMAutoAnalysis.toInferredGenotypesByWell);
		
		// Always color by classifier
		final PropImmutable<ColorHRMSeriesBy> colorBy = 
				(PropImmutable<ColorHRMSeriesBy>) (PropImmutable<?>)
					PropImmutable.editable(ColorHRMSeriesBy.class, "colorBy", ColorHRMSeriesBy.CLASSIFIER);
		
		// Graph of clusters
		return buildScatterPlot(views, wellSelection,
				calls, wells, HRMCall.toCluster, colorBy, 
				manualGenotypes.value(), clusters.value(), layout.value(), wellCount).getGraphView();
	}
	
	/**
	 * Build a graph of (temp, relative fluorescence) for an HRM experiment
	 * 
	 * @param model model indicating an {@link HRMAutoAnalysis}
	 * @param wellSelectionx possible selection, if already available, or null
	 * @param curveRef step from each call to the curve to plot
	 * @return the graph view
	 */
	public static ScatterGraphView buildGraph(
			final Reference<? extends HRMAutoAnalysis> model, 
			SetProp<Integer> wellSelectionx,
			PathStep<HRMCall, CList<Vec>> curveRef)
	{
		// Collection of views built for the graph
		final List<View> views = new LinkedList<View>();
		
		// Get the calls
		final Reference<CList<HRMCall>> calls = 
				PathPropBuilder.listFromRef(HRMCall.class, model).toRef(HRMAutoAnalysis.toCalls);
		
		// Get corresponding wells
		final Reference<CList<Well>> wells = 
				PathPropBuilder.listFromRef(Well.class, model).
					via(HRMAutoAnalysis.toExperiment).
					via(Experiment.toSampleData).
					toRef(SampleData.toWells);
		
		// Same setup as buildClusterGraph: the given selection is used as is, or a new one is
		// created when it is null.
		SetProp<Integer> wellSelection = wellSelectionx;
		if (wellSelection == null) {
			// Well selection
			wellSelection = SetPropEnforcedSelection.create("wellIndices", wells.value(), PCR.DEFAULT_ANALYSIS_WELL_SELECTION);
			wellSelection.get().features().putMetadata("Do not undo");
		}
		
		// Layout, indicating positions of wells
		final Reference<Layout> layout = PathPropBuilder.fromRef(Layout.class, model).
							via(HRMAutoAnalysis.toExperiment).
							via(Experiment.toRun).
							toRef(Run.toLayout);
						
		// Get number of wells
		final Prop<Integer> wellCount = PathPropBuilder.fromRef(Integer.class, model).
							via(HRMAutoAnalysis.toExperiment).
							via(Experiment.toRun).
							via(Run.toSummary).
							to(DeviceSummary.toWellCount);
		
		// Analysis settings
		// Used on plate
		final Reference<CList<HRMGenotype>> manualGenotypes =
				PathPropBuilder.listFromRef(HRMGenotype.class, model).
					via(HRMAutoAnalysis.toHRMSettings).
					toRef(HRMAutoAnalysisSettings.toManualGenotypesByWell);
				
		// Inferred clusters, used both for coloring and for the tooltip genotype name.
		final Reference<CList<HRMCluster>> clusters =
				PathPropBuilder.listFromRef(HRMCluster.class, model).
					toRef(HRMAutoAnalysis.toInferredGenotypesByWell);
		
		// Just the difference graph
		final GraphStuff differenceStuff = buildGraph(views, wellSelection, 
				calls, wells, curveRef, 
				PropImmutable.editable(ColorHRMSeriesBy.class, "colorBy", ColorHRMSeriesBy.CLASSIFIER), 
				manualGenotypes.value(), clusters.value(), layout.value(), wellCount, true, true, Props.create("false", false));
		
		// The call above fixes the color mode to CLASSIFIER, turns padding on at both ends of the
		// y axis and turns change points off with a constant false prop. Only the graph view is
		// returned; the GraphStuff and the local views list are dropped.
		return differenceStuff.getGraphView();
	}
	
	/**
	 * Builds one temperature curve graph, with CurvesCalculation supplying lines per call through
	 * curveReference. usePadMin and usePadMax add 0.05 of y-axis padding at the bottom and the
	 * top. A non-null showChange lets the graph mark each call's change points whenever it is
	 * true.
	 */
	private static GraphStuff buildGraph(final List<View> views,
			SetProp<Integer> wellSelection,
			Reference<CList<HRMCall>> callsProp,
			Reference<CList<Well>> wells,
			PathStep<HRMCall, CList<Vec>> curveReference,
			Prop<ColorHRMSeriesBy> colorBy,
			Prop<? extends CList<HRMGenotype>> manuals,
			Prop<? extends CList<HRMCluster>> clusters,
			Prop<Layout> layout,
			final Prop<Integer> wellCount, 
			boolean usePadMax,
			boolean usePadMin,
			Prop<Boolean> showChange
			) {
		// showChange is handed to the calculation, which adds it to its sources only when it is
		// non-null.
		final CurvesCalculation calc = new CurvesCalculation(callsProp.value(), wells.value(), 
				curveReference, colorBy, manuals, clusters, showChange, layout);
		
		// Unlike the scatter plot, these settings use GraphSettings.INSETS_4DP together with the
		// shared selection.
		final GraphSettings settings = new GraphSettings(GraphSettings.INSETS_4DP, wellSelection);
		
		settings.quality().set(true);
		settings.nullData().set(PCR.standardAnalysisEmptyDataMessage());
		
		// The x axis is left without padding here; only the y axis is padded, and only on the
		// flagged ends.
		if (usePadMin) {
			((Axis)settings.yAxis().get()).paddingMin().set(0.05);
		}
		if (usePadMax) {
			((Axis)settings.yAxis().get()).paddingMax().set(0.05);
		}
		
		final ScatterGraphDataSource graphReference = 
				new ScatterGraphDataSourceDefault(settings, calc);
		
		final ScatterGraphView graphView = new ScatterGraphView(graphReference, true);
		ScatterGraphActions.enableZoom(graphReference, graphView);
		PCR.enableSave(graphReference, graphView);
		views.add(graphView);
		final JComponent component = graphView.getComponent();

		((AxisStyler) graphReference.settings().get().xStyle().get()).axisTitle().
			set(Messages.getString("HRMAnalysisViewFactory.temperature_in_celsius")); //$NON-NLS-1$
		((AxisStyler) graphReference.settings().get().yStyle().get()).axisTitle().
			set(Messages.getString("HRMAnalysisViewFactory.rfu")); //$NON-NLS-1$
		((AxisTickStyler) settings.yStyle().get().majorTickStyle().get()).labelFormat()
			.set(LabelNumberToString.instance4dp());

		
		// Selection is enabled after the axis titles and the four-decimal tick labels are set.
		ScatterGraphActions.enableSelect(graphReference, graphView);
		
		TextRenderer<ScatterData> tts = 
				TooltipHelp.transformRenderer(new Transformer<ScatterData, Pair<Integer, HRMCluster>>() {
					@Override
					public Pair<Integer, HRMCluster> transform(ScatterData value) {
						HRMCluster cluster = null;
						CList<HRMCluster> myClusters = clusters.get();
						// Curve data ids are always well indices (CurvesCalculation never uses a
						// negative id), so no sign check is made before the lookup.
						if (myClusters != null) {
							cluster = myClusters.get(value.id());
						}
						return new Pair<Integer, HRMCluster>(value.id(), cluster);
					}
					
				},
				Arrays.asList(
						Messages.getString("HRMAnalysisViewFactory.position"), //$NON-NLS-1$
						Messages.getString("HRMAnalysisViewFactory.sample"), //$NON-NLS-1$
						Messages.getString("HRMAnalysisViewFactory.genotype")//$NON-NLS-1$
				),
				new Transformer<Pair<Integer, HRMCluster>, Iterable<Object>>() {
					@Override
					public Iterable<Object> transform(
							Pair<Integer, HRMCluster> value) {
						// The same three-column row as the scatter tooltip: position, sample and
						// genotype name.
						List<Object> result = new ArrayList<Object>();
						
						result.add(PCR.positionName(value.a(), layout, wellCount));
						result.add(PCR.sampleName(value.a(), wells.value()));
						HRMCluster hrm = value.b();
						if (hrm == null) {
							result.add(""); //$NON-NLS-1$
						} else {
							result.add(hrm.name().get());
						}
						
						return result;
					}
					
				});
		
		// Here the data source itself serves as the hit tester for the curve tooltips.
		ScatterGraphActions.enableTooltips(graphView, graphReference, 
				new ScatterGraphTooltipRenderer(tts, settings));
		
		return new GraphStuff(graphReference, graphView, component);
	}
	
	/**
	 * Draw the plate with samples, and its key
	 * 
	 * @return panel containing the plate and key
	 */
	private static JPanel makePlateSamplePanel(
			final List<View> views,
			final Reference<Layout> layout, 
			final SetProp<Integer> wellSelection,
			final Reference<CList<Well>> wells) {
		// The plate is drawn from the layout with one WellStamp per well, sharing the well
		// selection with the other views.
		Pattern<Well> pattern = new Pattern<Well>(layout, WellStamp.get(), 
				wells, wellSelection);
		
		views.add(pattern);
		
		pattern.enableTooltips();
		
		JPanel plateSampleView = new JPanel(new BorderLayout());
		plateSampleView.add(pattern.getComponent(), BorderLayout.CENTER);
		
		// The target key is placed to the east of the plate.
		JComponent keyComponent = WellStamp.makeTargetKey();
		plateSampleView.add(keyComponent, BorderLayout.EAST);
		return plateSampleView;
	}

	private static JPanel makePlateGenotypePanel(
			final List<View> views,
			final Reference<Layout> layout, 
			final SetProp<Integer> wellSelection,
			final Reference<CList<HRMCluster>> clusters) {
		// Same as the sample plate, but each well is stamped with its inferred cluster, and the
		// key comes from HRMGenotypeStamp.
		Pattern<HRMCluster> pattern = new Pattern<HRMCluster>(layout, HRMClusterStamp.get(), 
				clusters, wellSelection);
		
		views.add(pattern);
		
		pattern.enableTooltips();
		
		JPanel plateSampleView = new JPanel(new BorderLayout());
		plateSampleView.add(pattern.getComponent(), BorderLayout.CENTER);
		
		JComponent keyComponent = HRMGenotypeStamp.makeTargetKey();
		plateSampleView.add(keyComponent, BorderLayout.EAST);
		return plateSampleView;
	}
	
	/**
	 * A hit test that picks the ScatterData owning the drawn point nearest to the mouse, measuring
	 * in pixel space.
	 */
	static class PointsHitTester implements HitTester<ScatterData> {

		/**
		 * The maximum distance in pixels for a hit; a nearest point at 20 or more is a miss.
		 */
		private static final int THRESHOLD = 20;
		
		private final ScatterGraphDataSource source;

		PointsHitTester(ScatterGraphDataSource source) {
			this.source = source;
		}
		
		@Override
		public HitTest<ScatterData> test(Vec dataMin, Vec pixel, Vec dataMax,
				int w, int h) {
			// The graph settings act as the transform from data space to pixels.
			DataSpaceTransform transform = source.settings().get();
			double min = Double.MAX_VALUE;
			ScatterData closest = null;
			// Checks every point of every data item, so the cost grows with the total number of
			// points. With equal distances the first item found wins, because the comparison is a
			// strict less-than.
			for (ScatterData data : source.value().get()) {
				Iterable<Vec> points = ScatterGraphUtils.pointsInPixels(data, transform);
				
				// Find min distance for each point
				for (Vec point : points) {
					
					double dist = Vecs.distance(point, pixel);
					
					if (dist < min) {
						min = dist;
						closest = data;
					}
				}
			}
			
			// Example: a nearest point 12.5 pixels away is a hit, while one at 20.0 pixels is a
			// miss, as is an empty data list, which leaves closest null.
			if (closest == null || min >= THRESHOLD) {
				return HitTest.miss();
			}
			
			return HitTest.hit(closest);
		}
		
	}
	
	/**
	 * Calculation to use for propagating new temperature curves to views
	 *
	 */
	private static class CurvesCalculation implements Calculation<List<ScatterData>> {

		private final Prop<? extends CList<HRMCall>> callsProp;
		
		private final Prop<CList<Well>> wells;
		
		private final Prop<ColorHRMSeriesBy> colorBy;

		private final Prop<Layout> layout;

		private final Prop<? extends CList<HRMGenotype>> manualGenotypes;
		
		private final Prop<? extends CList<HRMCluster>> clusters;
		
		/**
		 * The path from a call to the curve being plotted, chosen by the caller: raw, normalised
		 * or difference.
		 */
		private final PathStep<HRMCall, CList<Vec>> curveStep;

		/**
		 * One stroke of width 1 is shared by every line this calculation produces.
		 */
		private final Stroke stroke;

		/**
		 * The props whose changes make the graph recompute, fixed at construction.
		 */
		private Set<Changeable> sources;
		
		/**
		 * May be null; in that case no change points are drawn and it is not added to the sources.
		 */
		private Prop<Boolean> showChangePoints;
		
		/**
		 * -1 draws calls of every classifier value; any other value limits drawing to calls whose
		 * classifier equals it.
		 */
		private int whichPart = -1;
		
		/**
		 * @param callsProp prop referencing calls
		 * @param wells prop referencing corresponding wells
		 */
		public CurvesCalculation(
				Prop<? extends CList<HRMCall>> callsProp,
				Prop<CList<Well>> wells, 
				PathStep<HRMCall, CList<Vec>> curveStep, 
				Prop<ColorHRMSeriesBy> colorBy,
				Prop<? extends CList<HRMGenotype>> manualGenotypes,
				Prop<? extends CList<HRMCluster>> clusters,
				Prop<Boolean> showChangePoints,
				Prop<Layout> layout) {
			super();
			this.callsProp = callsProp;
			this.wells = wells;
			this.curveStep = curveStep;
			this.stroke = new BasicStroke(1f);
			this.colorBy = colorBy;
			this.manualGenotypes = manualGenotypes;
			this.clusters = clusters;
			this.showChangePoints = showChangePoints;
			this.layout = layout;
			// IdentityHashSet compares by reference, so each prop counts once, even if equals
			// would treat two different props as equal.
			Set<Changeable> s = new IdentityHashSet<Changeable>();
			s.add(callsProp);
			s.add(wells);
			s.add(colorBy);
			s.add(manualGenotypes);
			s.add(layout);
			if (showChangePoints != null) {
				s.add(showChangePoints);
			}
			this.sources = Collections.unmodifiableSet(s);
			this.whichPart = -1;
		}

		@Override
		public Set<? extends Changeable> getSources() {
			return sources;
		}

		@Override
		public List<ScatterData> calculate() {
			// Walks the calls and the wells together by index. The index is also increased for
			// null calls, so it always stays equal to the well index.
			CList<HRMCall> calls = callsProp.get();
			CList<HRMGenotype> manuals = manualGenotypes.get();
			List<ScatterData> result = new LinkedList<ScatterData>();
			final ColorHRMSeriesBy colorMode = colorBy.get();
			
			WellHierarchy hierarchy = null;
			
			if (calls != null) {
				int index = 0;
				for (HRMCall call : calls) {
					if (call != null) {
						Color color = GraphPainterUtils.defaultColor(index);
						// Optional stamp
						Object stamp = null;
						// Calls beyond the end of the wells list end the loop, so nothing past the
						// last well is drawn.
						if (index >= wells.get().size()) {
							// More calls than wells; stop here
							break;
						}
						Well well = wells.get().get(index);
						Sample s = well.sample().get();
						// A call with a negative classifier is skipped entirely, and so is a call
						// whose classifier differs from a whichPart that is not -1.
						int curveIndex = call.classifier().get();
						if (curveIndex >= 0 && (whichPart == -1 || whichPart == curveIndex)) {
							// Color choice by mode: a sample color or blank color, a manual
							// genotype color or blank color, a cluster color, a mount color, or
							// red and gray. Any other mode keeps the default color for the index.
							if (colorMode == ColorHRMSeriesBy.SAMPLE) {
								if (s == null) {
									color = PCRViewUtils.blankWellColor();
								} else {		
									color = s.color().get();
								}
							} else if (colorMode == ColorHRMSeriesBy.MANUAL_GENOTYPE) {
								HRMGenotype genotype = manuals.get(index);
								if (genotype == null) {
									color = PCRViewUtils.blankWellColor();
								} else {		
									color = genotype.color().get();
								}
							} else if (colorMode == ColorHRMSeriesBy.CLASSIFIER) {
								// With no clusters every curve is black. Otherwise the well's own
								// cluster color is used, so the clusters list must reach every
								// drawn well index.
								if (clusters.get().size() == 0) {
									color = Color.black;
								} else {
									color = clusters.get().get(index).color().get();
								}
							} else if (colorMode == ColorHRMSeriesBy.MOUNT) {
								// The well hierarchy is built lazily, at most once per calculation
								// and only in MOUNT mode, sized by the number of calls.
								if (hierarchy == null) {
									hierarchy = layout.get().getWellHierarchy(calls.size());
								}
								// Wells on the same mount share default color n, where n is that
								// mount's global index.
								color = GraphPainterUtils.defaultColor((Integer) hierarchy.globalIndices(index)
										.get(WellHierarchy.WellHierarchyLevel.MOUNT));
							} else if (colorMode == ColorHRMSeriesBy.CORRESPONDENCE_CLUSTER) {
								// Calls used for mount bias correction are red, and all others are
								// gray.
								if (call.usedForMountBiasCorrection().get()) {
									color = Color.RED;
								} else {
									color = Color.GRAY;
								}
							}
							
							// The main curve keeps every vector, and NormVec entries also add
							// their lower and upper bounds to two extra lines.
							List<Vec> curve = new LinkedList<Vec>();
							List<Vec> minCurve = new LinkedList<Vec>();
							List<Vec> maxCurve = new LinkedList<Vec>();
							for (Vec vec : curveStep.transform(call).get()) {
								curve.add(vec);
								if (vec instanceof NormVec) {
									NormVec in = (NormVec) vec;
									minCurve.add(in.vMin());
									maxCurve.add(in.vMax());
								}
							}
							// Up to three lines per well, all using the well index as id, so that
							// selection and tooltips map back to the well.
							result.add(ScatterDataDefault.line(index, curve, color, stroke));
							if (!minCurve.isEmpty()) {
								result.add(ScatterDataDefault.line(index, minCurve, color, stroke));
							}
							if (!maxCurve.isEmpty()) {
								result.add(ScatterDataDefault.line(index, maxCurve, color, stroke));
							}
							// Change points are indices into the curve. For example, change points
							// [3, 10] plot the 4th and 11th vectors as filled circles in the
							// well's color.
							if (showChangePoints != null && showChangePoints.get()) {
								CList<Integer> changePoints = call.changePoints().get();
								
								List<Vec> filteredCurve = new LinkedList<Vec>();
								for (int p : changePoints) {
									filteredCurve.add(curve.get(p));
								}
								result.add(ScatterDataDefault.points(index, filteredCurve, color, ScatterDataDefault.FILLED_CIRCLE_STAMP));
							}
						}
						
					}
					
					index++;
				} 
			}
			return result;
		}
		
	}
	
	/**
	 * Calculation to use for propagating new cluster scatter points to views
	 *
	 */
	private static class ScatterCalculation implements Calculation<List<ScatterData>> {

		private final Prop<? extends CList<HRMCall>> callsProp;
		
		private final Prop<CList<Well>> wells;
		
		private final Prop<ColorHRMSeriesBy> colorBy;

		private final Prop<? extends CList<HRMGenotype>> manualGenotypes;
		
		/**
		 * The path from a call to the points plotted, for example HRMCall.toCluster.
		 */
		private final PathStep<HRMCall, CList<Vec>> curveStep;

		private final Prop<? extends CList<HRMCluster>> clusters;

		private final Prop<Layout> layout;
		
		/**
		 * This stroke is used only for the cluster ellipse outlines.
		 */
		private final Stroke stroke;

		private Set<Changeable> sources;
		
		public ScatterCalculation(
				Prop<? extends CList<HRMCall>> callsProp,
				Prop<CList<Well>> wells, 
				PathStep<HRMCall, CList<Vec>> curveStep, 
				Prop<ColorHRMSeriesBy> colorBy,
				Prop<? extends CList<HRMGenotype>> manualGenotypes,
				Prop<? extends CList<HRMCluster>> clusters,
				Prop<Layout> layout) {
			super();
			this.callsProp = callsProp;
			this.wells = wells;
			this.curveStep = curveStep;
			this.colorBy = colorBy;
			this.manualGenotypes = manualGenotypes;
			this.stroke = new BasicStroke(1f);
			this.clusters = clusters;
			this.layout = layout;
			// The sources match CurvesCalculation apart from the change-points prop.
			Set<Changeable> s = new IdentityHashSet<Changeable>();
			s.add(callsProp);
			s.add(wells);
			s.add(colorBy);
			s.add(manualGenotypes);
			s.add(layout);
			this.sources = Collections.unmodifiableSet(s);
		}

		@Override
		public Set<? extends Changeable> getSources() {
			return sources;
		}

		@Override
		public List<ScatterData> calculate() {
			// Uses the same index walk as CurvesCalculation: the index also counts null calls, and
			// the loop stops when the wells run out.
			CList<HRMCall> calls = callsProp.get();
			CList<HRMGenotype> manuals = manualGenotypes.get();
			List<ScatterData> result = new LinkedList<ScatterData>();
			final ColorHRMSeriesBy colorMode = colorBy.get();
			
			WellHierarchy hierarchy = null;
			
			if (calls != null) {
				int index = 0;
				for (HRMCall call : calls) {
					if (call != null) {
						Color color = GraphPainterUtils.defaultColor(index);
						// Optional stamp
						Object stamp = null;
						if (index >= wells.get().size()) {
							// More calls than wells; stop here
							break;
						}
						Well well = wells.get().get(index);
						Sample s = well.sample().get();
						int curveIndex = call.classifier().get();
						// Only a negative classifier skips a call here; there is no whichPart
						// filter.
						if (curveIndex >= 0) {
							if (colorMode == ColorHRMSeriesBy.SAMPLE) {
								if (s == null) {
									color = PCRViewUtils.blankWellColor();
								} else {		
									color = s.color().get();
								}
							} else if (colorMode == ColorHRMSeriesBy.MANUAL_GENOTYPE) {
								HRMGenotype genotype = manuals.get(index);
								if (genotype == null) {
									color = PCRViewUtils.blankWellColor();
								} else {		
									color = genotype.color().get();
								}
							} else if (colorMode == ColorHRMSeriesBy.CLASSIFIER) {
								// The colors follow the same rules as the curve graph, including
								// the black fallback when there are no clusters.
								if (clusters.get().size() <= 0) {
									color = Color.black;
								} else {
									color = clusters.get().get(index).color().get();
								}
							} else if (colorMode == ColorHRMSeriesBy.MOUNT) {
								if (hierarchy == null) {
									hierarchy = layout.get().getWellHierarchy(calls.size());
								}
								color = GraphPainterUtils.defaultColor((Integer) hierarchy.globalIndices(index)
										.get(WellHierarchy.WellHierarchyLevel.MOUNT));
							} else if (colorMode == ColorHRMSeriesBy.CORRESPONDENCE_CLUSTER) {
								if (call.usedForMountBiasCorrection().get()) {
									color = Color.RED;
								} else {
									color = Color.GRAY;
								}
							}
							
							// The step's points are copied into a new list before the nulls are
							// dropped, so the call's own list is left untouched.
							List<Vec> points = new LinkedList<Vec>(curveStep.transform(call).get());
							Iterator<Vec> pit = points.iterator();
							while (pit.hasNext()) {
								Vec p = pit.next();
								if (p == null) {
									pit.remove();
								}
							}
							// The marker shape comes from the classifier and the color from the
							// chosen mode, so in the other modes the shape still shows the
							// cluster.
							result.add(ScatterDataDefault.points(index, points, color, ScatterDataDefault.defaultStamp(curveIndex)));
						}
						
						
					}
					
					index++;
				} 
				
				// Each cluster's ellipse is drawn only once. Several wells can share one cluster
				// index, so the indices already drawn are remembered here.
				Set<Integer> doneClusters = new TreeSet<Integer>();
				
				for (HRMCluster cluster : clusters.get()) {
					// Clusters that are null, or that have no ellipse or an empty ellipse prop,
					// are skipped.
					if (cluster != null && cluster.ellipse() != null && cluster.ellipse().get() != null) {
						Integer curveIndex = cluster.index().get();
						if (!doneClusters.contains(curveIndex)) {
							doneClusters.add(curveIndex);
							double pi = Math.PI;
							// 41 points at angles from 0 to 2π in steps of 2π/40 (9 degrees each);
							// the last point equals the first, which closes the outline.
							int n = 40;
							Ellipse e = cluster.ellipse().get();
							List<Vec> ellipsePoints = new LinkedList<Vec>();
							for (int i = 0; i <= n ; i++) {
								double param = 2 * pi / n * i;
								ellipsePoints.add(e.getPoint(param));
							}
							// Ellipses get id -1, so they map to no well, and the scatter tooltip
							// code skips negative ids.
							result.add(ScatterDataDefault.line(-1, ellipsePoints, Color.gray, stroke));
						}
					}
				}
			}
			// Returns the markers first and then the ellipse outlines; the result is empty when
			// calls is null.
			return result;
		}
		
	}
		
}
