/*
 * Builds the acquisitions scatter graph: a Swing panel plotting acquisition intensity per well and
 * phase against time or acquisition index, with tooltips, zoom, save and a background-correction
 * checkbox. An AcquisitionsToSeriesTask fills the shared map acquisitionsGraphMap, and the data
 * source reads from that map. The same graphStyle object is passed to the task, the data source
 * and the tooltip renderer. The task's TaskExecutor is stored on the returned view.
 */
package com.norratro.pcr.view.acquisition;

import com.norratro.pattern.Layout;
import com.norratro.pcr.PCR;
import com.norratro.pcr.acquisition.Acquisitions;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.wells.Well;

import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.tornetro.bean.Bean;
import org.tornetro.collection.CCollection;
import org.tornetro.collection.CList;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.TextRenderer;
import org.tornetro.graph.generic.TooltipHelp;
import org.tornetro.graph.axis.TimeInSecondsToString;
import org.tornetro.graph.generic.scatter.ScatterData;
import org.tornetro.graph.generic.scatter.ScatterGraphActions;
import org.tornetro.graph.generic.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.generic.scatter.ScatterGraphTooltipRenderer;
import org.tornetro.graph.generic.scatter.ScatterGraphView;
import org.tornetro.graph.generic.selection.HierarchyID;
import org.tornetro.graph.generic.selection.HierarchySelectionSet;
import org.tornetro.properties.Prop;
import org.tornetro.properties.map.impl.NavigableMapPropDefault;
import org.tornetro.system.Props;
import org.tornetro.task.impl.TaskExecutor;
import org.tornetro.transformer.Transformer;
import org.tornetro.view.JView;
import org.tornetro.view.View;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;

/**
 * Creates views for displaying acquisition graphs
 * 
 */
public class AcquisitionsGraphViewFactory {

	/**
	 * The caller must pass the same byTime value the labels rely on. It sets both the axis text
	 * here and whether the task uses acquisition time or a running index as x.
	 * backgroundOffsetProp is shared with the task, which lists it among its sources, and with the
	 * checkbox built below.
	 */
	public static JView makeView(
			final Prop<Acquisitions> acquisitionsProp,
			final Prop<HierarchySelectionSet<String>> selectionProp,
			final Prop<? extends CList<Bean>> channelsProp,
			final Prop<? extends CCollection<Integer>> channelIndicesProp,
			final Prop<CList<Well>> wells,
			final boolean byTime,
			final Prop<Profile> profileProp, 
			final Prop<Boolean> backgroundOffsetProp, 
			final Prop<Layout> layoutProp, 
			final Prop<Integer> wellCount,
			final Prop<Boolean> selectionHighlightProp) {

		List<View> views = new LinkedList<View>();

		// Data will be generated in a specialist map
		NavigableMapPropDefault acquisitionsGraphMap =
			NavigableMapPropDefault.editable(HierarchyID.class, List.class, "graphData");

		// The style for the graph
		GraphSettings<HierarchyID<String>> graphStyle = new GraphSettings<>(selectionProp);

		// Provide initial axis labels
		graphStyle.xStyle().get().axisTitle().set(byTime ? 
				Messages.getString("AcquisitionsGraphViewFactory.axis_acquisition_time_minutes_seconds") : Messages.getString("AcquisitionsGraphViewFactory.axis_acquisition_index")); //$NON-NLS-1$ //$NON-NLS-2$
		graphStyle.yStyle().get().axisTitle().set(Messages.getString("AcquisitionsGraphViewFactory.axis_acquisition_intensity")); //$NON-NLS-1$

		// Only the time axis gets the seconds-to-string tick formatter, because the index axis
		// holds plain counts.
		if (byTime) { 
			graphStyle.xStyle().get().majorTickStyle().get().labelFormat().set(TimeInSecondsToString.instance());
		}

		// Enable quality by default
		graphStyle.quality().set(true);

		// Update with no data message
		graphStyle.nullData().set(Messages.getString("AcquisitionsGraphViewFactory.no_data_message")); //$NON-NLS-1$

		// Generate data from the acquisitions
		AcquisitionsToSeriesTask acquisitionsToGraphDataMapTask =
			new AcquisitionsToSeriesTask(acquisitionsProp, channelsProp, channelIndicesProp, wells, byTime, profileProp, backgroundOffsetProp, acquisitionsGraphMap, graphStyle, selectionHighlightProp);

		// Graph data source based on the acquisitions data
		ScatterGraphDataSourceDefault<HierarchyID<String>> graphDataSource =
			new ScatterGraphDataSourceDefault<HierarchyID<String>>(graphStyle, acquisitionsGraphMap);

		// Get graph view
		ScatterGraphView<HierarchyID<String>> graphView = new ScatterGraphView<HierarchyID<String>>(
				graphDataSource, true);

		// Tooltips showing position, sample and phase
		TextRenderer hover = TooltipHelp.transformRenderer(
				new Transformer<ScatterData<HierarchyID<String>>, HierarchyID<String>>() {

					@Override
					public HierarchyID<String> transform(ScatterData<HierarchyID<String>> t) {
						// The tooltip can be asked about no point, so a null ScatterData gives a
						// null id rather than failing.
						return t == null ? null : t.id();
					}
				},
				Arrays.asList(Messages.getString("AcquisitionsGraphViewFactory.position"), Messages.getString("AcquisitionsGraphViewFactory.sample"), Messages.getString("AcquisitionsGraphViewFactory.phase")), //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
				new Transformer<HierarchyID<String>, Iterable<Object>>() {

					// The values must follow the heading order: position, sample, phase. The task
					// builds ids from the well index and a phase label such as the phase type
					// followed by " (2)" for the second phase. So the integer id resolves the
					// well, and additional identifier 0 is that label.
					@Override
					public Iterable<Object> transform(HierarchyID<String> t) {
						List<Object> result = new ArrayList<Object>();
						result.add(PCR.positionName(t.getIntegerID(), layoutProp, wellCount));
						result.add(PCR.sampleName(t.getIntegerID(), wells));
						result.add(t.getAdditionalIdentifier(0));
						return result;
					}
				});
		ScatterGraphActions.enableTooltips(graphView, graphDataSource, new ScatterGraphTooltipRenderer(hover, graphStyle));
		ScatterGraphActions.enableZoomSelect(graphDataSource, graphView);

		// Save menu
		PCR.enableSave(graphDataSource, graphView);

		// The views list makes the graph and the checkbox children of the returned composite view.
		views.add(graphView);

		BooleanPropCheckboxEditor bgCorrect = BooleanPropCheckboxEditor.create(backgroundOffsetProp, 
				Props.create("backgroundOffsetName", Messages.getString("AcquisitionsGraphViewFactory.correct_for_background")));	 //$NON-NLS-1$ //$NON-NLS-2$
		views.add(bgCorrect); 

		// The checkbox is shown inside the graph view's own component, not as a separate panel
		// region.
		graphView.addComponent(bgCorrect.getComponent());

		JPanel component = new JPanel(new BorderLayout());

		component.add(graphView.getComponent());

		// With addListeners false, the composite is given the executor, which starts with the
		// acquisitions-to-graph task.
		ViewWithTask view = new ViewWithTask(views, component, false, new TaskExecutor(acquisitionsToGraphDataMapTask));

		return view;
	}

	/**
	 * A composite view that also holds a TaskExecutor in a public field. The executor stays
	 * referenced for as long as the view is.
	 */
	static class ViewWithTask extends CompositeView<JComponent> {

		public TaskExecutor taskExe;

		/**
		 * With this constructor taskExe stays null.
		 */
		public ViewWithTask(List<View> views, JComponent component, boolean addListeners) {
			super(views, component, addListeners);
		}

		public ViewWithTask(List<View> views, JComponent component, boolean addListeners, TaskExecutor tExe) {
			this(views, component, addListeners);
			this.taskExe = tExe;
		}
	}
}
