package com.norratro.pcr.view.experiment;

import com.norratro.pattern.SingleElementSet;
import com.norratro.pcr.PCR;
import com.norratro.pcr.device.DeviceRunSettings;
import com.norratro.pcr.device.DeviceSummary;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.profile.Phase;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.project.report.ReportSettings;
import com.norratro.pcr.project.report.ReportView;
import com.norratro.pcr.project.report.ReportViewDefault;
import com.norratro.pcr.view.profile.ProfileToSeriesCalculation;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.JPanel;
import javax.swing.JSplitPane;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.CSet;
import org.tornetro.collection.impl.CSetDefault;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.generic.axis.Axis;
import org.tornetro.graph.generic.axis.AxisLimitState;
import org.tornetro.graph.axis.AxisStyler;
import org.tornetro.graph.axis.AxisTickStyler;
import org.tornetro.graph.axis.TimeInSecondsToHMString;
import org.tornetro.graph.overlay.movable.MoverEditor;
import org.tornetro.graph.scatter.ScatterGraphActions;
import org.tornetro.graph.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.scatter.ScatterGraphView;
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.graph.threshold.impl.CoordinateThresholdDefault;
import org.tornetro.graph.threshold.impl.CoordinateThresholdMover;
import org.tornetro.graph.threshold.impl.IntervalThresholdDefault;
import org.tornetro.graph.threshold.impl.IntervalThresholdMover;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.selection.ListAndSelectionAndValueReference;
import org.tornetro.properties.list.selection.impl.ListAndSelectionAndValueReferenceDefault;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.Reference;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;
import org.tornetro.util.ViewUtils;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.impl.CompositeView;

/**
 * Creates views of the experiment profile
 */
public class ExperimentProfileViewFactory {

	/**
	 * The source of views of an experiment profile, which can also be
	 * registered with {@link Views}
	 */
	private static final JViewSource<Experiment> SOURCE = new JViewSource<Experiment>() {

		@Override
		public JView get(Reference<? extends Experiment> model) {
			return makeView(model);
		}

	};

	/**
	 * @return {@link #SOURCE}
	 */
	public static final JViewSource<Experiment> source() {
		return SOURCE;
	}

	/**
	 * @param model the model to make a view of
	 * 
	 * @return a view of the experiment profile
	 */
	public static JView makeView(Reference<? extends Experiment> model) {

		List<JView> views = new LinkedList<JView>();

		// First view is graph
		ScatterGraphView sgv = makeGraph(model);
		views.add(sgv);
		
		// Next is the textual profile view
		final Reference<? extends Profile> profile = PathPropBuilder.fromRef(
				Profile.class, model).toRef(Experiment.toProfile);
		// The profile view shares the graph's selection, so selecting in one shows in the other.
		JView profileView = PCR.makeFlexibleView(profile, sgv.getDataSource().settings().get().selection());
		views.add(profileView);

		// Create a split pane containing the graph on the left and the
		// textual representation of the protocol on the right
		JPanel temperaturePane = new JPanel(new BorderLayout());
		temperaturePane.add(sgv.getComponent());
		JSplitPane graphPane = ViewUtils.make2Panes(
				ViewUtils.groupPane(
						Messages.getString("ExperimentProfileViewFactory.temperature_profile"), temperaturePane), //$NON-NLS-1$
				profileView.getComponent(), PCR.splitPanesEnabled(), 0.5,
				150, 200);
		
		// Register the report view for the profile graph once
		if (PCR.getReportView(Profile.class, ReportSettings.PROFILE_GRAPH_ID.name().get()) == null) {
			Map<String, Prop<?>> props = new TreeMap<String, Prop<?>>();
			// The experiment prop starts with no value; the report fills it in before rendering.
			props.put("Experiment", Props.editable(Experiment.class, "Experiment", (Changeable) null)); //$NON-NLS-1$ //$NON-NLS-2$
			final Prop<String> selectedProperty = Props
					.editable("state", ""); //$NON-NLS-1$ //$NON-NLS-2$
			Prop<CList<String>> propertiesProp = Props.calculatedList(String.class, "states", //$NON-NLS-1$
					new Calculation<List<String>>() {
				
				@Override
				public Set<? extends Changeable> getSources() {
					HashSet<Changeable> set = new HashSet<Changeable>();
					set.add(props.get("Experiment")); //$NON-NLS-1$
					return set;
				}

				@Override
				public List<String> calculate() {
					List<String> list = new LinkedList<String>();
					// The state list always holds just the empty string, matching the initial
					// value of selectedProperty.
					list.add(""); //$NON-NLS-1$
					return list;
				}

			});

			final Map<String, ? extends Prop<?>> props2 = props;
			Prop<Experiment> experimentProp = Props.calculated(Experiment.class, "experiment", new Calculation<Experiment>() { //$NON-NLS-1$

				@Override
				public Set<? extends Changeable> getSources() {
					HashSet<Changeable> set = new HashSet<Changeable>();
					set.add(props2.get("Experiment")); //$NON-NLS-1$
					// selectedProperty is a source only so that changing it recalculates the
					// experiment.
					set.add(selectedProperty);
					return set;
				}

				@Override
				public Experiment calculate() {
					return (Experiment) props2.get("Experiment").get(); //$NON-NLS-1$
				}
				
			});
			ReportView view = new ReportViewDefault<String>(
					props,
					makeGraph(ReferenceDefault.create(experimentProp), false),
					selectedProperty,
					propertiesProp,
					ReportView.ReportViewType.GRAPH,
					Messages.getString("ExperimentProfileViewFactory.profile_not_filtered")); //$NON-NLS-1$
			PCR.registerReportView(Profile.class, ReportSettings.PROFILE_GRAPH_ID.name().get(), view);
		}		
		
		// The split pane, not the list of views, is the component shown; views are listed so they
		// are managed together.
		return new CompositeView<>(views, graphPane, false);

	}

	/**
	 * This is a helper method to create the ScatterGraph.
	 * @param model the model to make a view of
	 * @return a new ScatterGraphView using the given model
	 */
	private static final ScatterGraphView makeGraph(Reference<? extends Experiment> model) {
		return makeGraph(model, true);
	}

	/**
	 * This is a helper method to create the ScatterGraph.
	 * @param model the model to make a view of
	 * @param modifiable whether v.settings().selection() can be edited
	 * @return a new ScatterGraphView using the given model
	 */
	private static final ScatterGraphView makeGraph(Reference<? extends Experiment> model, boolean modifiable) {

		// We can only create a ScatterGraphView around the data source
		ProfileToSeriesCalculation source = new ProfileToSeriesCalculation(model
				.value());
		Prop<CSet<Integer>> selection;
		// A modifiable graph gets a set that holds at most one element, so only one profile point
		// can be selected; the report graph gets a null set and no select action.
		if (modifiable) {
			selection = Props.createSet(Integer.class, "profile selection", //$NON-NLS-1$
					new CSetDefault<Integer>(new SingleElementSet<Integer>()));
		} else {
			selection = Props.createSet(Integer.class, "profile selection", //$NON-NLS-1$
					null);
		}

		GraphSettings settings = new GraphSettings(selection);

		// Temperature axis always spans at least 0 to 105 so the profile fits with some headroom
		// during auto zoom.
		settings.yAxis().get().setRequiredLimits(0.0, 105.0);
		settings.yAxis().get().useRequestedLimits(
				AxisLimitState.EnabledForAutoZoom);

		settings.xStyle().get()
		.axisTitle()
		.set(Messages.getString("ExperimentProfileViewFactory.axis_time")); //$NON-NLS-1$
		settings.yStyle().get()
		.axisTitle()
		.set(Messages.getString("ExperimentProfileViewFactory.axis_temperature")); //$NON-NLS-1$
		settings.xStyle()
				.get()
				.majorTickStyle()
				.get()
				.labelFormat()
				.set(TimeInSecondsToHMString
						.instance());

		// Pads the right end of the time axis by 0.02 so the last point is not drawn on the edge.
		settings.xAxis().get().paddingMax().set(0.02);

		ScatterGraphDataSourceDefault dataSource = new ScatterGraphDataSourceDefault(
				settings, source);
		ScatterGraphView sgv = new ScatterGraphView(dataSource, true);
		ScatterGraphActions.enableZoom(dataSource, sgv);
		if (modifiable) {
			ScatterGraphActions.enableSelect(dataSource, sgv);
		}
		PCR.enableSave(dataSource, sgv);

		// Add the threshold editor
		Prop<List<CoordinateThreshold>> thresholdsProp 
			= Props.calculatedListOn(CoordinateThreshold.class, "lc", model.value()).returning(new Source<List<CoordinateThreshold>>() { //$NON-NLS-1$
			
			@Override
			public List<CoordinateThreshold> get()
					throws NoInstanceAvailableException {
				
				// A missing run, summary, profile or any unset value along these chains throws
				// NullPointerException, which is caught below and yields an empty list, so no
				// thresholds are drawn.
				try {
					
					double temp = model.value().get().run().get().summary().get().initialTemperature().get();
					double dur = model.value().get().run().get().expectedSingleAcquisitionTime().get();
					boolean full = model.value().get().run().get().settings().get().useFullHoldAcquisitions().get();
					
					List<CoordinateThreshold> thresholds = new LinkedList<CoordinateThreshold>();
					
					// Thresholds are only produced for constant profiles; any other profile gives
					// an empty list.
					if (model.value().get().profile().get().isConstantProfile()) {
						List<Phase> p = model.value().get().profile().get().phases().get();
						
						// First get all stages times
						List<Double> times = ProfileToSeriesCalculation.estimateStageCompletionTimes(temp, model.value().get().stages(0), dur, full);
						
						int offset = 0;
						// One threshold at the completion time of the last stage of each phase
						for(Phase phase : p) {
							int size = phase.stages().get().size();
							
							// times holds one completion time per stage across all phases in
							// order; offset + size - 1 is the last stage of this phase. Example:
							// phases of 3 and 2 stages use indices 2 and 4.
							double t = times.get(offset + size - 1);
							offset += size;
							
							// Seconds are rounded to a whole number only for the label; the
							// threshold itself keeps the exact time t.
							String time = TimeInSecondsToHMString.instance().transform((long) Math.round(t));
							
							thresholds.add(new CoordinateThresholdDefault(time, 0, false, t));
						}
						
					}
				
					return thresholds;
				} catch (NullPointerException exc) {
					// Missing run or profile data, just return empty list
					return new ArrayList<CoordinateThreshold>();
				}
			}
			
		});
		ListAndSelectionAndValueReference<CoordinateThreshold> thresholdList = new ListAndSelectionAndValueReferenceDefault<CoordinateThreshold>(
				CoordinateThreshold.class, thresholdsProp);
		
		Prop<GraphSettings> previewSettingsProp = Props.create(GraphSettings.class, "previewGraphSettings", settings); //$NON-NLS-1$

		MoverEditor editor = new MoverEditor(previewSettingsProp, thresholdList, "thresholdEditor", false); //$NON-NLS-1$
		editor.setMover(IntervalThresholdDefault.class, new IntervalThresholdMover());
		editor.setMover(CoordinateThresholdDefault.class, new CoordinateThresholdMover(false));
		sgv.add("threshold", editor, editor); //$NON-NLS-1$
		
		return sgv;
	}

}
