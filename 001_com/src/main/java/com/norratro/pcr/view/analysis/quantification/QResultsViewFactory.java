/*
 * Builds the relative quantification results screen. The first makeView turns a reference to a
 * QAnalysis into property paths, and the second wires them into a results table with tracker and
 * export, a sample table with a calibrator column, a target table and a category graph. The
 * graph's data is recalculated from the results, the sample and target selections, the two filter
 * flags and the chart type. tableSelectionProp is shared by the results table, its tracker and the
 * graph settings, so those three work on one selection. Every sub-view is collected in one list
 * and wrapped with the layout in the returned CompositeView.
 */
package com.norratro.pcr.view.analysis.quantification;

import com.norratro.gutter.ScrollingItemTracker;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.quantification.impl.QAnalysis;
import com.norratro.pcr.analysis.quantification.impl.QAnalysisSettings;
import com.norratro.pcr.analysis.quantification.impl.QAnalysisViewSettings;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.analysis.cq.RQChartType;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.wells.SampleColumnLayout;
import com.norratro.pcr.view.wells.SortSampleTargetByRenderer;
import com.norratro.pcr.wells.PCRTarget;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleTargetResult;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.BorderLayout;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

import org.tornetro.collection.CList;
import org.tornetro.graph.GeneralGraphActions;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.generic.axis.AxisLimitState;
import org.tornetro.graph.box.BoxDirection;
import org.tornetro.graph.category.CategoryGraphActions;
import org.tornetro.graph.category.CategoryGraphView;
import org.tornetro.graph.category.CategoryItem;
import org.tornetro.graph.category.CategorySelect;
import org.tornetro.graph.category.CategorySource;
import org.tornetro.graph.category.CategoryTooltipValueGrabber;
import org.tornetro.graph.category.ColoredCategoryStyle;
import org.tornetro.properties.Prop;
import org.tornetro.properties.changeable.impl.ChangeablePropDefault;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.properties.list.impl.ListPropDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.properties.set.impl.SetPropDefault;
import org.tornetro.properties.set.impl.SetPropEnforcedSelection;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.ui.impl.FormattedNumberCellRenderer;
import org.tornetro.ui.table.ColumnCompositeTableModel;
import org.tornetro.util.SimpleCalculation;
import org.tornetro.util.ViewUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;
import org.tornetro.vector.ui.VecErrorRenderer;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.combo.impl.ListComboView;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.ColoredBackgroundCellRenderer;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.MultiSelectionListTableView;
import org.tornetro.view.table.impl.SpecificInstanceRowView;

/**
 * Relative quantification results view factory
 * 
 *
 */
public class QResultsViewFactory {
	/**
	 * Make view from a reference to a {@link QAnalysis}
	 * @param <S> settings type
	 * @param model
	 * @return view
	 */
	public static <S extends QAnalysisSettings<?>> JView makeView(Reference<? extends QAnalysis<S, ?, ?>> model) {
		// Each prop is a path from the referenced analysis to one of its values. The last three
		// are built with editableFromRef, so edits from the filter checkboxes and the calibrator
		// column are written back into the analysis's view settings and quantification settings.
		Prop<CList<SampleTargetResult>> resultsModel = PathPropBuilder.listFromRef(SampleTargetResult.class, model).to(QAnalysis.toSampleTargetResults);
		Prop<Boolean> rqCalculatedModel = PathPropBuilder.fromRef(Boolean.class, model).to(QAnalysis.toRQCalculated);
		Prop<CList<Sample>> samplesModel = PathPropBuilder.listFromRef(Sample.class, model).to(QAnalysis.toAnalysedSamples);
		Prop<CList<PCRTarget>> targetModel = PathPropBuilder.listFromRef(PCRTarget.class, model).to(QAnalysis.toAnalysedTargets);
		Prop<Boolean> filterSamplesModel = PathPropBuilder.editableFromRef(Boolean.class, model).via(QAnalysis.toViewSettings).to(QAnalysisViewSettings.toFilterRQSampleDisplay);
		Prop<Boolean> filterTargetsModel = PathPropBuilder.editableFromRef(Boolean.class, model).via(QAnalysis.toViewSettings).to(QAnalysisViewSettings.toFilterRQTargetDisplay);
		Prop<Sample> calibratorModel = PathPropBuilder.editableFromRef(Sample.class, model).via(QAnalysis.toQSettingsQuestion()).to(QAnalysisSettings.toReferenceSample);
		return makeView(resultsModel, rqCalculatedModel, samplesModel, 
			targetModel, filterSamplesModel, filterTargetsModel, calibratorModel);
	}
	
	/**
	 * Make view from models
	 * @param resultsModel
	 * @param rqCalculatedModel
	 * @param samplesModel
	 * @param targetsModel
	 * @param filterSamplesModel
	 * @param filterTargetsModel 
	 * @param calibrator
	 * @return view
	 */
	public static JView makeView(Prop<CList<SampleTargetResult>> resultsModel, Prop<Boolean> rqCalculatedModel, Prop<CList<Sample>> samplesModel, 
			Prop<CList<PCRTarget>> targetsModel, Prop<Boolean> filterSamplesModel, Prop<Boolean> filterTargetsModel,
			Prop<Sample> calibrator) {
		
		// One renderer instance is shared by the Sample and PCRTarget columns of the results
		// table.
		ColoredBackgroundCellRenderer bgRenderer = new ColoredBackgroundCellRenderer();
		
		/*
		 * Create list of contained views, to delegate checks to
		 */
		List<View> views = new LinkedList<View>();
		
		/*
		 * Main results table view
		 */
		Reference<CList<SampleTargetResult>> resultsModelRef = ReferenceDefault.create(resultsModel);
		// A placeholder with an empty sample and target and every other value null, handed to
		// BeanRowView; the table's rows come from resultsModelRef, not from this instance.
		SampleTargetResult s = new SampleTargetResult(new Sample(), new PCRTarget(), null, null, null, null, null, null, null, null, null);
		
		BeanRowView<SampleTargetResult> resultsRows = new BeanRowView<SampleTargetResult>(s);
		ListTableModel<SampleTargetResult> resultsModelTable = new ListTableModel<SampleTargetResult>(resultsModelRef, resultsRows);
		
		SetPropDefault<Integer> tableSelectionProp = SetPropDefault.create(Integer.class, "selection");
		MultiSelectionListTableView tableView = new MultiSelectionListTableView(resultsModelTable, tableSelectionProp);
		views.add(tableView);
		JScrollPane scrollPane = new JScrollPane(tableView.getComponent());
		tableView.setDefaultRenderer(PCRTarget.class, bgRenderer);
		tableView.setDefaultRenderer(Sample.class, bgRenderer);
		tableView.setDefaultRenderer(Vec.class, new VecErrorRenderer());
		// Shows doubles in scientific notation with three decimals, e.g. 0.0001234 is shown as
		// 1.234E-4.
		FormattedNumberCellRenderer doubleNumberRenderer = new FormattedNumberCellRenderer(true, 
				new DecimalFormat("0.000E0"));
		tableView.setDefaultRenderer(Double.class, doubleNumberRenderer);
		// The tracker is given the same results reference and selection as the table, plus the
		// table's row sorter.
		ScrollingItemTracker<SampleTargetResult> tracker 
				= new ScrollingItemTracker<SampleTargetResult>(resultsModelRef, tableSelectionProp, scrollPane, tableView.getComponent().getRowSorter());
		views.add(tracker);
		//Spreadsheet export
		PCR.ExportButton exportButton = PCR.exportButtonAndCopyKeysFor(tableView.getComponent(), Vecs.vecExporter(
				Messages.getString("QResultsViewFactory.export_value"), //$NON-NLS-1$
				Messages.getString("QResultsViewFactory.export_error"))); //$NON-NLS-1$
		
		JPanel tableWithTrackerAndExport = PCRViewUtils.buildTableTrackerExport(scrollPane, tracker.getComponent(), exportButton);
		
		
		// A single extra column bound to the calibrator prop, with one row per sample of
		// samplesModel; when built from the first makeView, a choice here sets the analysis's
		// reference sample.
		SpecificInstanceRowView<Sample> calibratorRows = new SpecificInstanceRowView<Sample>
		(calibrator, true, true, Messages.getString("QResultsViewFactory.column_calibrator")); //$NON-NLS-1$
		ListTableModel<Sample> calibratorTable = new ListTableModel<Sample>(samplesModel, calibratorRows);
		
		BeanRowView<Sample> sampleRows = new BeanRowView<Sample>(new Sample());
		ListTableModel<Sample> sampleTable = new ListTableModel<Sample>(samplesModel, sampleRows);

		// Indices in this selection are positions in samplesModel, which calculate() relies on
		// when it tests contains(index) for each sample.
		SetPropEnforcedSelection<Integer> sampleSelectionModel = SetPropEnforcedSelection.create("sampleSelection",  //$NON-NLS-1$
				samplesModel, SetPropEnforcedSelection.EmptySelectionResponse.SELECT_ALL);
		
		// Sample columns come first and the calibrator column second; both models read
		// samplesModel, so they have the same row count and sit side by side as one table.
		List<TableModel> columns = new LinkedList<TableModel>();
		columns.add(sampleTable);
		columns.add(calibratorTable);
		ColumnCompositeTableModel columnComposite = new ColumnCompositeTableModel(columns);
		
		//Sample selection table
		MultiSelectionListTableView samplesView = new MultiSelectionListTableView
			(columnComposite, sampleSelectionModel, new SampleColumnLayout());
		views.add(samplesView);
		
		JScrollPane tableScrollPane = new JScrollPane(samplesView.getComponent());
		
		//Checkbox for whether display should be affected by selection
		BooleanPropCheckboxEditor selectionAffectsDisplayEditor = BooleanPropCheckboxEditor.create
				(filterSamplesModel, PropImmutable.create("filterSamplesName", Messages.getString("QResultsViewFactory.checkbox_graph_selected_samples_only"))); //$NON-NLS-1$ //$NON-NLS-2$
		views.add(selectionAffectsDisplayEditor);
		
		// One stretching column; rows are the growing table, a 3dlu gap, then the checkbox at
		// preferred height, hence the checkbox at row 3.
		FormLayout sampleTableLayout = new FormLayout("fill:10dlu:grow", //column specs //$NON-NLS-1$
			    "fill:10dlu:grow, 3dlu, pref"); //row specs //$NON-NLS-1$

		DefaultFormBuilder sampleTableBuilder = new DefaultFormBuilder(sampleTableLayout);
		CellConstraints cc = new CellConstraints();

		sampleTableBuilder.add(tableScrollPane, cc.xy(1, 1));
		sampleTableBuilder.add(selectionAffectsDisplayEditor.getComponent(), cc.xy(1,3));
		
		JPanel samplesOnlyPanel = sampleTableBuilder.getPanel();

		// This instance is used only to supply its property objects as column descriptors, in the
		// order color, name, dye.
		PCRTarget tracked = new PCRTarget();
		List<Prop<?>> targetColumns = new ArrayList<Prop<?>>();
                targetColumns.add(tracked.color());
                targetColumns.add(tracked.name());
                targetColumns.add(tracked.dye());
		BeanRowView<PCRTarget> targetRows = BeanRowView.create(new PCRTarget(),targetColumns,null);
		ListTableModel<PCRTarget> targetTable = new ListTableModel<PCRTarget>(ReferenceDefault.create(targetsModel), targetRows);
		// A plain list with no empty-selection rule: with the target filter on and nothing
		// selected, calculate() keeps no targets and the graph gets no items.
		ListPropDefault<Integer> targetSelection = ListPropDefault.create(Integer.class, "targetSelection"); //$NON-NLS-1$
		MultiSelectionListTableView targetTableView = new MultiSelectionListTableView(targetTable, targetSelection);
                // Plain renderers replace the table defaults for the PCRTarget and Dye columns of
                // this table.
                targetTableView.setDefaultRenderer(PCRTarget.class, new DefaultTableCellRenderer());
                targetTableView.setDefaultRenderer(Dye.class, new DefaultTableCellRenderer());
		views.add(targetTableView);
		
		JScrollPane targetScrollPane = new JScrollPane(targetTableView.getComponent());
		
		//Checkbox for whether display should be affected by selection
		BooleanPropCheckboxEditor isTargetAffectingDisplayEditor = BooleanPropCheckboxEditor.create
				(filterTargetsModel, PropImmutable.create("filterTargetsName", Messages.getString("QResultsViewFactory.checkbox_graph_selected_targets_only"))); //$NON-NLS-1$ //$NON-NLS-2$
		views.add(isTargetAffectingDisplayEditor);
		
		FormLayout targetsLayout = new FormLayout("fill:10dlu:grow", //column specs //$NON-NLS-1$
			    "fill:10dlu:grow, 3dlu, pref"); //row specs //$NON-NLS-1$

		DefaultFormBuilder targetsBuilder = new DefaultFormBuilder(targetsLayout);
		CellConstraints targetcc = new CellConstraints();

		targetsBuilder.add(targetScrollPane, targetcc.xy(1, 1));
		targetsBuilder.add(isTargetAffectingDisplayEditor.getComponent(), targetcc.xy(1,3));
		
		JPanel targetsOnlyPanel = targetsBuilder.getPanel();
		
		
		/*
		 * Set up graph
		 */
		GraphSettings settings = new GraphSettings(tableSelectionProp);
		settings.xStyle().get().axisTitle().set(Messages.getString("QResultsViewFactory.axis_x")); //$NON-NLS-1$
		settings.yStyle().get().axisTitle().set(Messages.getString("QResultsViewFactory.axis_ratio")); //$NON-NLS-1$
		settings.yAxis().get().autoscale().set(true);
		settings.quality().set(true);
		// With autoscale on, required limits of 0 to 0 are applied for auto zoom, and with no
		// padding at the bottom the axis starts at zero; the 0.1 top padding leaves room above the
		// highest bar.
		settings.yAxis().get().setRequiredLimits(0.0, 0.0);
		settings.yAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
		settings.yAxis().get().paddingMin().set(0.0);
		settings.yAxis().get().paddingMax().set(0.1);
		
		// Message for the graph to show when it has no data.
		settings.nullData().set(Messages.getString("QResultsViewFactory.note_wait_for_experiment_and_analysis_and_define_RQ_settings")); //$NON-NLS-1$
		
		final PropImmutable<CategorySelect> sortBy = 
				PropImmutable.editable(CategorySelect.class, "sortBy", (CategorySelect.A)); //$NON-NLS-1$
		
		final PropImmutable<RQChartType> chartType = 
				PropImmutable.editable(RQChartType.class, "chartType", (RQChartType.AUTO)); //$NON-NLS-1$
		
		
		// The constructor is given every prop that calculate() reads, so these are the inputs from
		// which the category source is derived.
		Prop<CategorySource> categorySource = SimpleCalculation.calculate(CategorySource.class, "source", //$NON-NLS-1$
				new SimpleCalculation<CategorySource>(resultsModelRef.value(), rqCalculatedModel, 
						samplesModel, targetsModel,
						targetSelection, sampleSelectionModel,
						filterSamplesModel, filterTargetsModel,
						chartType) {

			@Override
			public CategorySource calculate() {
				// Reads are made between acquire and release; release sits in finally so it still
				// runs if a read throws.
				Props.acquire();
				try {
					// A missing flag counts as calculated, so AUTO then gives a normalised chart.
					// Cases: NORMALISED_RATIO is always normalised, RATIO never, AUTO only when
					// rqCalc is true.
					Boolean rqCalc = rqCalculatedModel.get();
					if (rqCalc == null) {
						rqCalc = true;
					}
					RQChartType chart =  chartType.get();
					//Is this to be a normalised chart?
					boolean isNormalised = 
							(chart == RQChartType.NORMALISED_RATIO ||
							  chart == RQChartType.AUTO && rqCalc);
					// Missing filter flags mean no filtering, so every sample and target is kept.
					Boolean sampsOnly = filterSamplesModel.get();
					if (sampsOnly == null) {
						sampsOnly = false;
					}
					Boolean targsOnly = filterTargetsModel.get();
					if (targsOnly == null) {
						targsOnly = false;
					}
					// The counter advances for every sample, kept or not, so it matches the row
					// index in the sample table. E.g. samples [a, b, c], selection {0, 2}, filter
					// on: samps becomes [a, c].
					int sampIndex = 0;
					List<Sample> samps = new LinkedList<Sample>(); 
					List<PCRTarget> targs = new LinkedList<PCRTarget>();
					List<CategoryItem> catItems = 
							new LinkedList<CategoryItem>();
					if (samplesModel.get() != null) {
						for (Sample sample : samplesModel.get()) {
							Integer sampleIndex = new Integer(sampIndex++);
							if (!sampsOnly || sampleSelectionModel.get().contains(sampleIndex)) {
								samps.add(sample);
							}
						}
					}
					
					// Same rule as for samples, using positions in targetsModel against
					// targetSelection.
					if (targetsModel.get() != null) {
						int targIndex = 0;
						for (PCRTarget target : targetsModel.get()) {
							Integer targIndexInt = new Integer(targIndex++);
							if (!targsOnly || targetSelection.get().contains(targIndexInt)) {
								targs.add(target);
							} 
						}
					}
					// itemIndex advances for every result, even skipped ones, so each item's index
					// is the result's position in the results list, the same index the results
					// table selection uses.
					int itemIndex = 0;
					if (resultsModelRef.value().get() != null) {
						for (SampleTargetResult res : resultsModelRef.value().get()) {
							// A result is plotted only if both its sample and its target were
							// kept, matched with List.contains, i.e. by equals.
							if (samps.contains(res.sample().get()) && 
									(targs.contains(res.target().get()))) {
								if (isNormalised) {
									// Results with no RQ are left out of a normalised chart; each
									// bar's vector holds value, lower and upper bound in that
									// order.
									if (res.rq().get() != null) {
										catItems.add(new CategoryItem(itemIndex, false, true, true, false, 
												res.sample().get(), res.target().get(), Vecs.xyz(res.rq().get(), res.rqMin().get(), res.rqMax().get())));
									}
								} else {
									// In ratio mode the ratio and its bounds are used, and results
									// with a null ratio are skipped.
									if (res.ratio().get() != null) {
										catItems.add(new CategoryItem(itemIndex, false, true, true, false, 
												res.sample().get(), res.target().get(), Vecs.xyz(res.ratio().get(), res.ratioMin().get(), res.ratioMax().get())));
									}
								}
							}
							itemIndex++;
						}
					}
					// The kept samples and targets are passed even when no item survived, e.g.
					// when every value is null.
					return new CategorySource(catItems, samps, targs);
				} finally {
					Props.release();
				}
			}
			
		});
		
		// The default export directory from the general configuration is handed to the save action
		// below.
		GeneralConfig generalConfig = PCR.getGeneralConfig().get();
		File exportDir = generalConfig.pathAsFile(generalConfig.defaultExportDirectory().get());
		

		
		/*
		 * Graph view
		 */
		Prop<GraphSettings> graphSettings = ChangeablePropDefault.create(GraphSettings.class, "settings",settings);
		// The graph view reads the calculated source, the shared sort order and the changeable
		// settings.
		CategoryGraphView graphView = 
				new CategoryGraphView(categorySource, sortBy, graphSettings);
		views.add(graphView);
		
		//Enable zoom
		GeneralGraphActions.enableZoom(graphSettings, graphView, BoxDirection.VERTICAL);
		
		//Set model for saving
		PCR.enableSave(categorySource, graphView, sortBy, new ColoredCategoryStyle(), 
				new ColoredCategoryStyle(), exportDir);
		
		//Enable tooltips
		CategoryTooltipValueGrabber tooltipGrabber = new CategoryTooltipValueGrabber() {

			@Override
			public Iterable<Object> values(Object column, Object row, Vec value) {
				List<Object> vals = new LinkedList<Object>();
				Sample sample = (Sample) column;
				PCRTarget target = (PCRTarget) row;
				
				vals.add(sample.name().get());
				vals.add(target.name().get());
				vals.add(value.val(0));
				vals.add(value.val(1));
				vals.add(value.val(2));
				return vals;
			}
			
		};
		CategoryGraphActions.enableTooltips
				(graphView, settings, categorySource, sortBy, CategoryGraphActions.build(Arrays.asList
				(Messages.getString("QResultsViewFactory.title_sample"), Messages.getString("QResultsViewFactory.title_target"), Messages.getString("QResultsViewFactory.title_RQ"), Messages.getString("QResultsViewFactory.title_RQ_min"), Messages.getString("QResultsViewFactory.title_RQ_max")), tooltipGrabber));  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$

		// Graph selection is given the same settings object, whose selection prop is the results
		// table's.
		CategoryGraphActions.enableSelect(graphView, settings, categorySource, sortBy);
		
		JPanel graphPanel = new JPanel(new BorderLayout());
		graphPanel.add(graphView.getComponent());

		// The sort combo offers only A and B, the same values sortBy may start with.
		ListPropDefault<CategorySelect> sortOptions = 
				ListPropDefault.create(CategorySelect.class, "selectOptions"); //$NON-NLS-1$
		sortOptions.get().add(CategorySelect.A);
		sortOptions.get().add(CategorySelect.B);
		

		ListComboView<CategorySelect> sortByGroup = 
				ListComboView.create(CategorySelect.class, sortOptions, sortBy); 
		
		// Custom renderer for the sort options shown in the combo.
		sortByGroup.getComponent().setRenderer(new SortSampleTargetByRenderer());
		views.add(sortByGroup);
		
		// Chart types listed in combo order AUTO, NORMALISED_RATIO, RATIO.
		ListPropDefault<RQChartType> chartTypes = ListPropDefault.create(RQChartType.class, "chartTypeList"); //$NON-NLS-1$
		chartTypes.get().add(RQChartType.AUTO);
		chartTypes.get().add(RQChartType.NORMALISED_RATIO);
		chartTypes.get().add(RQChartType.RATIO);
		
		ListComboView<RQChartType> chartTypeGroup = 
				ListComboView.create(RQChartType.class, chartTypes, chartType);
		
		views.add(chartTypeGroup);
		
                // The graph spans all eight columns of row 1; row 3 holds label and combo pairs in
                // columns 1, 3, 5 and 7, and column 8 grows to take any extra width.
                FormLayout graphControlsLayout = new FormLayout("right:pref, 3dlu, pref, 3dlu, right:pref, 3dlu, pref, fill:0dlu:grow", //column specs //$NON-NLS-1$
			    "fill:10dlu:grow, 3dlu, pref"); //row specs //$NON-NLS-1$

		DefaultFormBuilder graphControlsBuilder = new DefaultFormBuilder(graphControlsLayout);
		CellConstraints graphControlsCC = new CellConstraints();

		graphControlsBuilder.add(graphPanel, graphControlsCC.xyw(1, 1, 8));
		graphControlsBuilder.add(new JLabel(Messages.getString("QResultsViewFactory.label_sorting_order")), graphControlsCC.xy(1,3)); //$NON-NLS-1$
		graphControlsBuilder.add(sortByGroup.getComponent(), graphControlsCC.xy(3,3));
		graphControlsBuilder.add(new JLabel(Messages.getString("QResultsViewFactory.label_chart_type")), graphControlsCC.xy(5,3)); //$NON-NLS-1$
		graphControlsBuilder.add(chartTypeGroup.getComponent(), graphControlsCC.xy(7,3));
		
		JPanel graphControlsPanel = graphControlsBuilder.getPanel();
		
		
		/*
		 * Panel containing cards of table (report), sample selection and target selection
		 */
		List<CardComponent> components = new ArrayList<CardComponent>();
		// Card order: sample selection, target selection, then the results table with tracker and
		// export.
		components.add(new CardComponent(samplesOnlyPanel, Messages.getString("QResultsViewFactory.samples")));  //$NON-NLS-1$
		components.add(new CardComponent(targetsOnlyPanel, Messages.getString("QResultsViewFactory.targets")));  //$NON-NLS-1$
		components.add(new CardComponent(tableWithTrackerAndExport, Messages.getString("QResultsViewFactory.analysis_results"))); // data tab //$NON-NLS-1$
		CardsBuilderComponent cardsComponent = CardsBuilder.build(components);
		
		// The grouped graph and its controls go in one pane and the cards in the other, at a 0.5
		// split, using split panes when PCR.splitPanesEnabled() says so.
		JComponent allPanes = ViewUtils.make2Panes(
				ViewUtils.groupPane(Messages.getString("QResultsViewFactory.relative_quantity_chart"),graphControlsPanel),  //$NON-NLS-1$
				cardsComponent, 
				PCR.splitPanesEnabled(), 0.5);
		
		// The composite holds every sub-view collected above, with allPanes as its component and
		// opaque set to false.
		return new CompositeView<JComponent>(views, allPanes, false);
	}
	
}
