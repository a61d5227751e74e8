/*
 * Builds and holds the Swing views for an FSO dye calibration analysis, each bound to one model
 * reference through property paths that reach the experiment, run, sample data and calibration
 * settings. The constructor creates a well table and a plate pattern sharing one well-index
 * selection, a problem list that may gain a cycle-interval note, a spectral graph, an
 * amplification graph, and a task that swaps both graphs' empty-data message. The main view is
 * assembled lazily on the first getMainView call, which adds the dye cycle settings view and two
 * buttons that export the calibration or apply it to the run. The views made are gathered in one
 * list, and the composite main view is built over that list.
 */
package com.norratro.pcr.view.analysis.fsodyecal;

import com.norratro.fso.FSODyeCalibration;
import com.norratro.pattern.Layout;
import com.norratro.pattern.Pattern;
import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalAnalysisAuto;
import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalAnalysisSettingsAuto;
import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalResultAuto;
import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalWellAuto;
import com.norratro.pcr.analysis.fsodyecal.impl.FSODyeCalWellWarningAuto;
import com.norratro.pcr.config.GeneralConfig;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.FSODeviceRunSettings;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.view.PCRViewUtils;
import com.norratro.pcr.view.analysis.ProblemsSummaryViewFactory;
import com.norratro.pcr.view.sample.CardComponent;
import com.norratro.pcr.view.sample.CardsBuilder;
import com.norratro.pcr.view.sample.CardsBuilderComponent;
import com.norratro.pcr.view.sample.WellStamp;
import com.norratro.pcr.view.wells.SampleDataDefaultViewFactory;
import com.norratro.pcr.wells.SampleData;
import com.norratro.pcr.wells.Well;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.CellEditorListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableModel;

import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.concurrency.CancellableResponse;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.TooltipHelp;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterGraphActions;
import org.tornetro.graph.scatter.ScatterGraphDataSource;
import org.tornetro.graph.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.scatter.ScatterGraphTooltipRenderer;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.io.view.SaveAsFromSourceAction;
import org.tornetro.problem.Problem;
import org.tornetro.problem.impl.ProblemDefault;
import org.tornetro.problem.impl.ProblemTableRowView;
import org.tornetro.properties.Prop;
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
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.info.impl.NotableRenderer;
import org.tornetro.view.table.columns.ColumnInfo;
import org.tornetro.view.table.columns.ColumnLayout;
import org.tornetro.view.table.columns.impl.ColumnInfoDefault;
import org.tornetro.view.table.impl.BeanRowView;
import org.tornetro.view.table.impl.ListTableModel;
import org.tornetro.view.table.impl.ListTableView;
import org.tornetro.view.table.impl.MultiSelectionListTableView;

/**
 * View factory for the FSO dye calibration analysis
 */
public class FSODyeCalAnalysisViewsAuto
{

	/**
	 * The model
	 */
	private final Reference<? extends FSODyeCalAnalysisAuto> model;

	/**
	 * All the views created
	 */
	private List<View> views;

	/**
	 * The well table view
	 */
	private MultiSelectionListTableView callView;

	/**
	 * Display of wells
	 */
	private JComponent wellDisplay;

	/**
	 * Spectral graph of the calibration series; tooltips name the series under the pointer.
	 */
	private ScatterGraphView graphView;

	/**
	 * Data source pairing the spectral graph settings with the calibration series; zoom, save and
	 * tooltips are attached through it.
	 */
	private ScatterGraphDataSource graphReference;

	/**
	 * Panel containing the spectral graph
	 */
	private JPanel graphComponent;

	/**
	 * Panel containing incGraph
	 */
	private JPanel incGraphComponent;

	/**
	 * Graph showing total intensity of all wavelengths over amplification
	 */
	private ScatterGraphView incGraphView;

	/**
	 * Graph showing total intensity of all wavelengths over amplification
	 */
	private ScatterGraphDataSource incGraphReference;

	/**
	 * The view for the problems
	 */
	private ListTableView<Problem> problemsView;

	/**
	 * The view summarizing the problems found
	 */
	private JView problemsSummaryView;

	/**
	 * Main view for this factory
	 */
	private JView mainView;

	/**
	 * Reference to the run, reached from the model via its experiment.
	 */
	private Reference<Run> run;

	/**
	 * Executor for the task that rewrites both graphs' empty-data message; the field keeps it
	 * reachable for as long as this factory is.
	 */
	private SynchronousTaskExecutor messageTask;

	/**
	 * Create a view factory for use with the given model
	 * 
	 * @param model
	 *            the (reference to) the model
	 */
	public FSODyeCalAnalysisViewsAuto(Reference<? extends FSODyeCalAnalysisAuto> model)
	{
		this.model = model;
		// Collects each view made here and in buildMainView, in creation order, for the composite
		// main view.
		this.views = new LinkedList<View>();

		// Reference to model for layout
		Reference<Layout> layoutRef = PathPropBuilder.fromRef(Layout.class, model).via(FSODyeCalAnalysisAuto.toExperiment)
				.via(Experiment.toRun).toRef(Run.toLayout);

		// Reference to run
		this.run = PathPropBuilder.fromRef(Run.class, model).via(FSODyeCalAnalysisAuto.toExperiment).toRef(Experiment.toRun);

		// Reference to state of the Run
		Prop<RunState> runstate = PathPropBuilder.fromRef(RunState.class, model).via(FSODyeCalAnalysisAuto.toExperiment)
				.via(Experiment.toRun).to(Run.toState);

		// Well count
		Prop<Integer> wellCount = PathPropBuilder.fromRef(Integer.class, model).via(FSODyeCalAnalysisAuto.toExperiment)
				.via(Experiment.toRun).via(Run.toSummary).to(DeviceSummary.toWellCount);

		// The settings' show-deviation flag, handed to the calibration series below.
		Prop<Boolean> showDeviationProp = PathPropBuilder.fromRef(Boolean.class, model)
				.via(FSODyeCalAnalysisAuto.toFSODyeCalSettings).to(FSODyeCalAnalysisSettingsAuto.toShowDeviation);

		// Wells prop and reference
		Reference<CList<Well>> wellsRef = PathPropBuilder.listFromRef(Well.class, model).via(FSODyeCalAnalysisAuto.toExperiment)
				.via(Experiment.toSampleData).toRef(SampleData.toWells);

		// Well indices - initially empty
		SetProp<Integer> wellIndices = SetPropDefault.create(Integer.class, "wellIndices");
		// The same selection set is passed to the well table, the plate pattern and both graph
		// settings, so all of them share one well selection.
		wellIndices.get().features().putMetadata("Do not undo");

        // Dyes
        Prop<CList<Dye>> dyesProp = PathPropBuilder.listFromRef(Dye.class, model).via(FSODyeCalAnalysisAuto.toExperiment)
                .via(Experiment.toSampleData).to(SampleData.toDyes);
        
		// The wells of this calibration
		Prop<CList<FSODyeCalWellAuto>> calibrationWellsProp = Props.listFromRef(FSODyeCalWellAuto.class, model)
				.via(FSODyeCalAnalysisAuto.toFSODyeCalSettings).to(FSODyeCalAnalysisSettingsAuto.toWells);

		// The well warnings of this calibration
		Prop<CList<FSODyeCalWellWarningAuto>> wellWarnings = Props.listFromRef(FSODyeCalWellWarningAuto.class, model)
				.via(FSODyeCalAnalysisAuto.toFSODyeCalSettings).to(FSODyeCalAnalysisSettingsAuto.toWarnings);

		// The table itself
		MultiSelectionListTableView wellTableView = makeWellTable(layoutRef, wellCount, wellsRef, wellIndices, dyesProp, calibrationWellsProp,
				wellWarnings);

		views.add(wellTableView);

		// The table scrolls inside this pane, which becomes the first card of the wells display.
		JScrollPane scroll = new JScrollPane(wellTableView.getComponent());

		// Pattern view
		Pattern<Well> pattern = new Pattern<Well>(layoutRef, WellStamp.get(), wellsRef, wellIndices);
		pattern.enableTooltips();

		JPanel panelA = new JPanel(new BorderLayout());
		// Plate pattern sits on the left, with the stamp's target key filling the rest of the
		// panel.
		panelA.add(pattern.getComponent(), BorderLayout.WEST);
		panelA.add(WellStamp.makeTargetKey(), BorderLayout.CENTER);

		views.add(pattern);

		// Wells display...
		List<CardComponent> comps = new ArrayList<CardComponent>();

		comps.add(new CardComponent(scroll, "Wells as Table"));
		comps.add(new CardComponent(panelA, "Samples as Plate"));

		// Two cards switch between table and plate; this component becomes the third pane of the
		// main split.
		this.wellDisplay = CardsBuilder.build(comps);


		// Problems per run - for viewing
		Reference<CList<Problem>> problemsRef = PathPropBuilder.listFromRef(Problem.class, model).toRef(Analysis.toProblems);

		// Combines the analysis problems with the well warnings, calculated on both. Example: no
		// ERROR problems and warnings flagged at list positions 0 and 3 give the original problems
		// plus one INFO note naming those two well positions.
		final Reference<CList<Problem>> problemsRefWithWarnings = ReferenceDefault.create(Props
				.calculatedListOn(Problem.class, "problemsRefWithWarnings", problemsRef.value(), wellWarnings)
				.returning(new Source<List<Problem>>() {

					@Override
					public List<Problem> get() throws NoInstanceAvailableException
					{
						// See if we should add a message
						boolean addCycleNote = false;
						// A single set warning flag is enough to add the note; the loop stops at
						// the first one found.
						if (wellWarnings != null && wellWarnings.get() != null)
						{
							for (FSODyeCalWellWarningAuto warning : wellWarnings.get())
							{
								if (warning.warning().get())
								{
									addCycleNote = true;
									break;
								}
							}
						}

						// See if there are errors or we have a cycle note
						if (problemsRef != null && problemsRef.value() != null && problemsRef.value().get() != null)
						{
							// Capacity leaves room for the note when one will be appended.
							List<Problem> problemList = new ArrayList<Problem>(problemsRef.value().get().size() + (addCycleNote ? 1 : 0));
							problemList.addAll(problemsRef.value().get());

							// If there is an error in the problems list, do not display other problems
							for (Problem problem : problemList)
							{
								// An ERROR anywhere returns the problems as they are, so the cycle
								// note is dropped whenever an error is present.
								if (problem != null && problem.severity() != null)
									if (problem.severity().get() == Problem.ProblemSeverity.ERROR)
										return problemList;
							}

							// If not, then append the cycle note to the list
							if (addCycleNote)
							{
								String note = "Cycle intervals which differ significantly from typical cycle intervals have been found for the following wells : ";
								int i = 0;
								int k = 0;
								for (FSODyeCalWellWarningAuto warning : wellWarnings.get())
								{
									if (warning.warning().get())
									{
										// Separator goes only between names, so three flagged
										// wells give three names joined by two separators.
										if (k > 0)
											note = note + " , ";
										// The warning's position i in the list is used as the well
										// index and turned into a position name by the layout for
										// the run's well count; i advances for every warning,
										// flagged or not, so it stays aligned with the list order.
										note = note + layoutRef.value().get().position(i, wellCount.get()).name();
										k++;
									}
									i++;
								}
								// Added as INFO, so it never makes the combined list contain an
								// ERROR.
								problemList.add(new ProblemDefault(note, "Cycle interval", Problem.ProblemSeverity.INFO));
							}
							return problemList;
						}
						else
						{
							// With no problem list available the result is empty, even when
							// warnings are flagged.
							return new ArrayList<Problem>(0);
						}
					}
				}));

		// Problems
		this.problemsView = ProblemTableRowView.makeProblemTable(problemsRefWithWarnings, 144);
		views.add(problemsView);

		// Problem summary view
		this.problemsSummaryView = ProblemsSummaryViewFactory.makeView(problemsRefWithWarnings.value());
		// The summary reads the same combined list, so the cycle note is counted there too.
		views.add(problemsSummaryView);



		// The FSO Dye Calibration result object
		Prop<FSODyeCalResultAuto> result = Props.fromRef(FSODyeCalResultAuto.class, model).to(FSODyeCalAnalysisAuto.toResult);

		// Create the series
		CalibrationSeriesCalculationAuto calibrationSeries = new CalibrationSeriesCalculationAuto(result, wellsRef.value(), showDeviationProp);

		// Make graph
		GraphSettings graphSettings = new GraphSettings(wellIndices);
		// Starts with the standard empty-data message; the message task below may replace it.
		graphSettings.quality().set(true);
		graphSettings.nullData().set(PCR.standardAnalysisEmptyDataMessage());

		// Axis labels
		graphSettings.xStyle().get().axisTitle().set("Wavelength (nm)");
		// Spectral graph plots intensity against wavelength, with a padding of 0.05 set on each
		// axis.
		graphSettings.yStyle().get().axisTitle().set("Intensity");

		// Axis padding
		graphSettings.xAxis().get().setPadding(0.05);
		graphSettings.yAxis().get().setPadding(0.05);
		graphReference = new ScatterGraphDataSourceDefault(graphSettings, calibrationSeries);

		graphView = new ScatterGraphView(graphReference, true);

		// Zoom and save are enabled here; selection is enabled only on the amplification graph.
		ScatterGraphActions.enableZoom(graphReference, graphView);
		PCR.enableSave(graphReference, graphView);
		views.add(graphView);
		this.graphComponent = new JPanel(new BorderLayout());
		this.graphComponent.add(graphView.getComponent());

		// Create amplification series to show total raw intensity over
		// amplification
		Prop<CList<double[]>> intensities = PathPropBuilder.listFromRef(double[].class, model)
				.to(FSODyeCalAnalysisAuto.toAmplificationCurves);
		// Amplification curves with their begin and end indices, the calibration wells, the
		// settings and the run wells all feed the total-intensity series.
		Prop<CList<Integer>> beginIndices = PathPropBuilder.listFromRef(Integer.class, model)
				.to(FSODyeCalAnalysisAuto.toBeginIndices);
		Prop<CList<Integer>> endIndices = PathPropBuilder.listFromRef(Integer.class, model).to(FSODyeCalAnalysisAuto.toEndIndices);
		Prop<FSODyeCalAnalysisSettingsAuto> dyeCalSettings = PathPropBuilder.fromRef(FSODyeCalAnalysisSettingsAuto.class, model)
				.to(FSODyeCalAnalysisAuto.toFSODyeCalSettings);
		Prop<CList<Well>> theWells = PathPropBuilder.listFromRef(Well.class, model).via(FSODyeCalAnalysisAuto.toExperiment)
				.via(Experiment.toSampleData).to(SampleData.toWells);
		AmplificationSeriesAuto incSeries = new AmplificationSeriesAuto(intensities, beginIndices, endIndices, calibrationWellsProp,
				dyeCalSettings, theWells);

		// Built on the same well selection as the spectral graph.
		GraphSettings incGraphSettings = new GraphSettings(wellIndices);
		incGraphSettings.quality().set(true);
		incGraphSettings.nullData().set(PCR.standardAnalysisEmptyDataMessage());

		// Task to change the text of the message when state changes or problems
		// change
		Task changeMessage = BuildTask.on(problemsRefWithWarnings, runstate).withResponse(new CancellableResponse()
		{

			@Override
			public void respond(AtomicBoolean isCancelled)
			{

				// Acts only when both the combined problem list and the run state are available;
				// otherwise both messages stay as they are.
				if (problemsRefWithWarnings != null && problemsRefWithWarnings.value() != null && problemsRefWithWarnings.value().get() != null
						&& runstate != null && runstate.get() != null)
				{

					// Whether the run has failed or not
					boolean isFailed = false;

					// Check if any analysis problems with ERROR severity
					for (Problem problem : problemsRefWithWarnings.value().get())
						if (problem.severity().get() == Problem.ProblemSeverity.ERROR)
							isFailed = true;

					// Check RunState and whether any problem with ERROR severity
					if (!isFailed || !(runstate.get() == RunState.AFTER_EXECUTION))
					{
						// The standard message is kept unless the run is AFTER_EXECUTION and an
						// ERROR exists. Example: an ERROR problem with the run in AFTER_EXECUTION
						// selects the notes message; the same error in any other run state keeps
						// the standard one.
						String d = PCR.standardAnalysisEmptyDataMessage();
						// Each setting is written only when its text differs, so a repeat of the
						// same state makes no set call.
						if (!incGraphSettings.nullData().get().equals(d))
							incGraphSettings.nullData().set(d);
						if (!graphSettings.nullData().get().equals(d))
							graphSettings.nullData().set(d);
					}
					else
					{
						String d = "No data can be displayed. Please consult the \"Notes\" tab.";
						if (!incGraphSettings.nullData().get().equals(d))
							incGraphSettings.nullData().set(d);
						if (!graphSettings.nullData().get().equals(d))
							graphSettings.nullData().set(d);
					}
				}
			}
		});

		// Make this happen each time the Task is executed
		this.messageTask = new SynchronousTaskExecutor(changeMessage);

		// Axis labels
		incGraphSettings.xStyle().get().axisTitle().set("Cycle index");
		// Amplification graph plots total intensity against cycle index, with the same 0.05 axis
		// padding.
		incGraphSettings.yStyle().get().axisTitle().set("Total intensity");

		// Axis padding
		incGraphSettings.xAxis().get().setPadding(0.05);
		incGraphSettings.yAxis().get().setPadding(0.05);
		this.incGraphReference = new ScatterGraphDataSourceDefault(incGraphSettings, incSeries);


		this.incGraphView = new ScatterGraphView(incGraphReference, true);
		ScatterGraphActions.enableZoom(incGraphReference, incGraphView);
		// Selection here works on the shared well-index set given to its settings.
		ScatterGraphActions.enableSelect(incGraphReference, incGraphView);
		PCR.enableSave(incGraphReference, incGraphView);

		views.add(incGraphView);
		this.incGraphComponent = new JPanel(new BorderLayout());
		this.incGraphComponent.add(incGraphView.getComponent());


		// Make a transformer for tooltips
		Transformer<ScatterData, Integer> byIndex = new Transformer<ScatterData, Integer>()
		{

			@Override
			public Integer transform(ScatterData in)
			{
				// The point's id is used as the series index for the tooltip.
				return in.id();
			}
		};

		// Tooltip lines
		List<String> lines = Arrays.asList("Series");
		// The tooltip has one line, labelled Series, holding that index's series name.
		Transformer<Integer, Iterable<Object>> linesByIndex = new Transformer<Integer, Iterable<Object>>()
		{

			@Override
			public Iterable<Object> transform(Integer seriesIndex)
			{
				List<Object> line = new ArrayList<Object>();
				line.add(CalibrationSeriesCalculationAuto.seriesName(seriesIndex));
				return line;
			}
		};

		// Render tooltips by series index
		TextRenderer<Integer> seriesRenderer = TooltipHelp.renderer(lines, linesByIndex);
		// Chains id extraction into the series renderer, so a tooltip goes from point to id to
		// series name.
		TextRenderer<ScatterData> renderer = TooltipHelp.transform(byIndex, seriesRenderer);

		// Enable tooltips on the spectral graph
		ScatterGraphActions.enableTooltips(graphView, graphReference, new ScatterGraphTooltipRenderer(renderer, graphSettings));

	}

	/**
	 * @return the problemsView
	 */
	public JView getProblemsView()
	{
		return problemsView;
	}

	/**
	 * @return the callView
	 */
	public MultiSelectionListTableView getCallView()
	{
		return callView;
	}

	/**
	 * @return the graphView
	 */
	public ScatterGraphView getGraphView()
	{
		return graphView;
	}

	/**
	 * @return the graphReference
	 */
	public ScatterGraphDataSource getGraphReference()
	{
		return graphReference;
	}

	/**
	 * @return the mainView
	 */
	public JView getMainView()
	{
		// Built on first request; later calls return the same view. buildMainView appends to
		// views, so this null check keeps it from running twice.
		if (this.mainView == null)
			buildMainView();
		return mainView;
	}

	/**
	 * @return the graphComponent
	 */
	public JComponent getGraphComponent()
	{
		return graphComponent;
	}

	/**
	 * @return the wellDisplay
	 */
	public JComponent getCallComponent()
	{
		return wellDisplay;
	}

	/**
	 * Joins four models side by side: calibration wells, warnings, well positions, then wells.
	 * That order fixes the column indices WellColumnLayout depends on; the selection prop holds
	 * the selected rows.
	 */
	private static MultiSelectionListTableView makeWellTable(Reference<Layout> layoutRef, Prop<Integer> wellCount, Reference<CList<Well>> wells,
			Prop<? extends CCollection<Integer>> selection, Prop<CList<Dye>> dyes, Prop<CList<FSODyeCalWellAuto>> calWells,
			Prop<CList<FSODyeCalWellWarningAuto>> warnings)
	{

		// Model from wells
		ListTableModel<Well> wellModel = new ListTableModel<Well>(wells, new BeanRowView<Well>(new Well()), true, "#", 1);
		ListTableModel<?> patModel = PCRViewUtils.buildPositionModel(layoutRef, wellCount);

		// Calibration wells model
		FSODyeCalWellAuto calWell = new FSODyeCalWellAuto();
		ListTableModel<FSODyeCalWellAuto> fsoCalModel = new ListTableModel<FSODyeCalWellAuto>(calWells, new BeanRowView<FSODyeCalWellAuto>(
				calWell));

		// Calibration well warnings model
		FSODyeCalWellWarningAuto calWarn = new FSODyeCalWellWarningAuto();
		// Only the warning flag is exposed as a column of the warnings model.
		List<Prop<?>> sources = new ArrayList<Prop<?>>();
		sources.add(calWarn.warning());
		BeanRowView bv = BeanRowView.create(calWarn, sources, null);
		ListTableModel<FSODyeCalWellWarningAuto> fsoWarnModel = new ListTableModel<FSODyeCalWellWarningAuto>(warnings, bv);

		// Composite
		List<TableModel> models = new ArrayList<TableModel>(4);
		models.add(fsoCalModel);
		models.add(fsoWarnModel);
		models.add(patModel);
		// Wells come last, after the position columns, so well properties follow the calibration
		// and warning columns.
		models.add(wellModel);

		ColumnCompositeTableModel compType = new ColumnCompositeTableModel(models);

		// Done
		MultiSelectionListTableView callView = new MultiSelectionListTableView(compType, selection, new WellColumnLayout());

		// Shared well renderers are applied after the table exists, on top of the column layout.
		SampleDataDefaultViewFactory.setRenderersForWells(callView);

		return callView;
	}


	/**
	 * Uses fields the constructor filled (problem views, graph components, wells display), so it
	 * runs only after construction, through getMainView.
	 */
	private void buildMainView()
	{

		// Dye cycle settings view
		JView cycleView = FSODyeCalAnalysisSettingsViewFactoryAuto.makeDyeCycleView(
				
				PathPropBuilder.fromRef(FSODyeCalAnalysisSettingsAuto.class, model).toRef(FSODyeCalAnalysisAuto.toFSODyeCalSettings),
				// The wells in the run
				Props.listFromRef(Well.class, model).via(FSODyeCalAnalysisAuto.toExperiment).via(Experiment.toSampleData)
						.to(SampleData.toWells),
				// The wells of this calibration
				Props.listFromRef(FSODyeCalWellAuto.class, model).via(FSODyeCalAnalysisAuto.toFSODyeCalSettings)
						.to(FSODyeCalAnalysisSettingsAuto.toWells)
		);
		// Added to the same list the constructor filled, so the composite covers the cycle view
		// too.
		views.add(cycleView);
		
		GeneralConfig generalConfig = PCR.getGeneralConfig().get();
		// Default project directory from the general config, passed to the export action as its
		// directory.
		File projectDir = generalConfig.pathAsFile(generalConfig.defaultProjectDirectory().get());

		// Savers for the calibration file
		List ios = new LinkedList();
		// The calibration's file saver is the only output format offered.
		ios.add(FSODyeCalibration.fileSaver());

		// Source for saving the dye calibration
		Source<FSODyeCalibration> source = new Source<FSODyeCalibration>()
		{

			@Override
			public FSODyeCalibration get() throws NoInstanceAvailableException
			{
				// Read when saving, not when the action is built, so the latest result is
				// exported; a null result raises NoInstanceAvailableException.
				FSODyeCalResultAuto result = model.value().get().result().get();
				if (result != null)
					return result.fsoDyeCalibration().get();
				else
					throw new NoInstanceAvailableException("No current calibration result");
			}
		};

		// Name transform
		Transformer<FSODyeCalibration, String> nameTr = new Transformer<FSODyeCalibration, String>()
		{
			@Override
			public String transform(FSODyeCalibration in)
			{
				// The name comes from the calibration's dye.
				return in.dye().get().name().get();
			}
		};

		// Save action
		SaveAsFromSourceAction<FSODyeCalibration> exportCalAction = new SaveAsFromSourceAction<FSODyeCalibration>(ios, source,
				"Export Calibration To File", SaveAsFromSourceAction.defaultIcon(), "Export Calibration To File",
				-1, projectDir, null, false, nameTr);
		JButton exportCalButton = new JButton(exportCalAction);

		// Use exp action, transfer to new device settings
		AbstractAction useCalInExpAction = new AbstractAction("Use Calibration in Current Experiment")
		{
			@Override
			public void actionPerformed(ActionEvent e)
			{
				// Get current calibration from result tab
				FSODyeCalResultAuto result = model.value().get().result().get();
				// Reads the current result when pressed; without a result, or without FSO run
				// settings, only a message dialog is shown and nothing changes.
				if (result != null)
				{
					FSODyeCalibration newCal = result.fsoDyeCalibration().get();
					// Transfer to current run
					FSODeviceRunSettings fsoData = model.value().get().reallyFSORunSettings().get();
					if (fsoData != null)
					{
						// Hands the new calibration to the run's FSO settings, then confirms with
						// the dye's name.
						fsoData.useNewDyeCalibration(newCal);
						JOptionPane.showMessageDialog(
								null, "Dye calibration for " + newCal.dye().get().name().get()
								+ " set for this run");
					}
					else
						JOptionPane.showMessageDialog(
								null, "Run has no FSO device settings in which to set dye calibration");
				}
				else
					JOptionPane.showMessageDialog(
							null, "No current calibration result");

			}

		};

		JButton useCalInExpButton = new JButton(useCalInExpAction);

		// Two rows, one button each, with 3-pixel gaps.
		JPanel callButtons = new JPanel(new GridLayout(2, 1, 3, 3));
		callButtons.add(useCalInExpButton);
		callButtons.add(exportCalButton);

		List<CardComponent> comps2 = new ArrayList<CardComponent>();
		comps2.add(new CardComponent(cycleView.getComponent(), "Dye Data"));
		comps2.add(new CardComponent(incGraphComponent, "Amplification"));
		// The buttons are placed with the dye data and amplification cards.
		CardsBuilderComponent callComp = CardsBuilder.build(comps2, callButtons);

		JScrollPane problemsTable = new JScrollPane(problemsView.getComponent());
		// A small preferred size keeps the problems table from asking for space of its own inside
		// the cards.
		problemsTable.setPreferredSize(new Dimension(10, 10));

		// Cards...
		List<CardComponent> comps = new ArrayList<CardComponent>();
		comps.add(new CardComponent(graphComponent, "Spectral Graph"));
		// This card's label is the summary view's component, not a text title.
		comps.add(new CardComponent(problemsTable, problemsSummaryView.getComponent()));
		JComponent graphCards = CardsBuilder.build(comps);

		// Split pane
		JSplitPane allSplit = ViewUtils.make3Panes(callComp, graphCards, wellDisplay, PCR.splitPanesEnabled(), 0.5, 0.4);

		// Wraps every collected view around the split pane.
		this.mainView = new CompositeView(views, allSplit, false);
	}

	/**
	 * Column layout
	 */
	private static class WellColumnLayout implements ColumnLayout
	{

		/**
		 * Expects six fixed columns plus two per dye; any other count returns an empty layout.
		 * Example: 10 columns give two dyes and entries for 2, 4, 0, 5, 6, 8, 7, 9 and finally 1;
		 * 11 columns fail the check and give an empty list.
		 */
		@Override
		public Iterable<ColumnInfo> layout(TableModel model)
		{
			// Six fixed columns, followed by two columns per dye

			int columns = model.getColumnCount();
			int fsoSettings = 6;
			int extraPerDye = 2;

			if (columns < fsoSettings)
			{
				// No dyes?
				return new LinkedList<ColumnInfo>();
			}

			// Integer division, so an odd remainder is caught by the check that follows.
			int dyes = (columns - fsoSettings) / extraPerDye;
			if (fsoSettings + dyes * extraPerDye != columns)
			{
				// Mismatch of dyes?
				return new LinkedList<ColumnInfo>();
			}


			List<ColumnInfo> ci = new LinkedList<ColumnInfo>();

			// Fixed columns
			ci.add(new ColumnInfoDefault(2, 60, 60, 60));
			// Notes column uses a text area editor and an icon-and-HTML renderer.
			ci.add(new ColumnInfoDefault(4, 45, new TextAreaCellEditor("Edit Well Notes"),
					new IconAndHTMLCellRenderer(NotableRenderer.get(false))));
			
			ci.add(new ColumnInfoDefault(0, 120, 120, 120));
			ci.add(new ColumnInfoDefault(5, 100, 0, 10000));

			// Two columns per dye
			for (int i = 0; i < dyes; i++)
			{
				// Dye i's first column is at 6+i and its second at 6+dyes+i, so the two dye blocks
				// lie one after the other but are listed interleaved.
				int col = fsoSettings + i;
				ci.add(new ColumnInfoDefault(col, 100, 0, 10000));

				col = fsoSettings + dyes + i;
				ci.add(new ColumnInfoDefault(col, 100, 0, 10000));

			}

			// Read-only warning flag column
			ci.add(new ColumnInfoDefault(1, 120, 120, 120, new TableCellEditor(){

				// This editor refuses every edit, which keeps the warning flag column read-only.
				@Override
				public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column)
				{
					return null;
				}

				@Override
				public Object getCellEditorValue()
				{
					return null;
				}

				@Override
				public boolean isCellEditable(EventObject anEvent)
				{
					return false;
				}

				@Override
				public boolean shouldSelectCell(EventObject anEvent)
				{
					return false;
				}

				@Override
				public boolean stopCellEditing()
				{
					return false;
				}

				@Override
				public void cancelCellEditing()
				{
				}

				@Override
				public void addCellEditorListener(CellEditorListener l)
				{
				}

				@Override
				public void removeCellEditorListener(CellEditorListener l)
				{
				}}, new DefaultTableCellRenderer()
			{
				@Override
				public Component getTableCellRendererComponent(JTable table,
						Object value, boolean isSelected, boolean hasFocus, int row, int column)
				{
					// The superclass styles the cell with empty text; the text is then set from
					// the value.
					super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, column);
					if(value instanceof Boolean)
					{
						boolean cond = (Boolean)value;
						if(cond)
						{
							// A true warning flag shows a pointer to the notes, where the
							// cycle-interval note is listed.
							setText("See notes");
							return this;
						}
						else
						{
							setText("");
							return this;
						}
					}
					// Any value that is not a Boolean, null included, is shown with this marker
					// text.
					setText("NOT BOOLEAN");
					return this;
				}
			}));

			return ci;
		}

	}
}
