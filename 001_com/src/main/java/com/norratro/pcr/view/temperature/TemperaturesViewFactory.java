/*
 * Builds scatter-graph views of temperature traces, either for one referenced Temperatures or for
 * a whole list with a selection set. Each builder feeds a setpoint toggle Prop into a
 * TemperaturesToSeriesCalculation. That calculation drives a data source set up with time and
 * temperature axis settings, and a ScatterGraphView draws that source. Both builders return a
 * CompositeView holding the checkbox and graph views plus the graph's Swing component. The
 * setpoint checkbox is placed in the graph only when PCR.godModeEnabled() is true.
 */
package com.norratro.pcr.view.temperature;

import com.norratro.pcr.PCR;
import com.norratro.pcr.temperature.Temperatures;

import java.awt.FlowLayout;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.tornetro.collection.CList;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.generic.axis.AxisLimitState;
import org.tornetro.graph.axis.TimeInSecondsToString;
import org.tornetro.graph.generic.scatter.ScatterGraphActions;
import org.tornetro.graph.generic.scatter.ScatterGraphDataSourceDefault;
import org.tornetro.graph.generic.scatter.ScatterGraphView;
import org.tornetro.graph.generic.selection.SelectionSet;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.system.Props;
import org.tornetro.view.JView;
import org.tornetro.view.JViewSource;
import org.tornetro.view.impl.CompositeView;
import org.tornetro.view.primitive.impl.BooleanPropCheckboxEditor;

/**
 * Class for making views of {@link Temperatures}.
 * Uses TorneTro graphing.
 * 
 * 
 */
public class TemperaturesViewFactory
{
	
	/**
	 * Stateless adapter shared by all callers; each get call builds a new single-reference view
	 * through makeView.
	 */
	private static final JViewSource<Temperatures> SOURCE =
		new JViewSource<Temperatures>()
		{
			@Override
			public JView get(Reference<? extends Temperatures> reference)
			{
				return TemperaturesViewFactory.makeView(reference);
			}
		};
	
	public static final JViewSource<Temperatures> source()
	{
		return SOURCE;
	}
	
	/**
	 * Make view of temperatures
	 * 
	 * @param t the Temperatures to view
	 * 
	 * @return view of temperatures
	 */
	public static JView makeView(Reference<? extends Temperatures> t)
	{
		List<JView> components = new LinkedList<JView>();
		
		// The setpoint trace starts hidden; the calculation lists this Prop among its change
		// sources, so toggling the checkbox is a change the series depends on.
		Prop<Boolean> setpointProp = Props.editable("setpoint", false);
		BooleanPropCheckboxEditor setpointCheckbox =
			BooleanPropCheckboxEditor.create(setpointProp,
				Props.create("setpointName", Messages.getString("TemperaturesViewFactory.display_setpoint_checkbox")));
		components.add(setpointCheckbox);
		
		// With no all-temperatures list only the referenced trace and optional setpoint are drawn,
		// both keyed -1; a null value in the reference gives an empty map.
		TemperaturesToSeriesCalculation series =
			new TemperaturesToSeriesCalculation(t.value(),
				setpointProp);
		GraphSettings<Integer> gs = new GraphSettings<Integer>();
		gs.xStyle().get().axisTitle().set(Messages.getString("TemperaturesViewFactory.time_in_minutes_and_seconds")); //$NON-NLS-1$
		gs.yStyle().get().axisTitle().set(Messages.getString("TemperaturesViewFactory.temperature_in_degrees_celsius")); //$NON-NLS-1$
		
		//Padding and required limits
		gs.xAxis().get().paddingMin().set(0.03);
		// Both x ends get 0.03 padding, set identically in the other builder.
		gs.xAxis().get().paddingMax().set(0.03);
		// Requested limits of 0 to 30 on x and 40 to 105 on y are applied in the
		// EnabledForAutoZoom state.
		gs.xAxis().get().setRequiredLimits(0.0, 30.0);
		gs.xAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
		
		gs.yAxis().get().setRequiredLimits(40.0, 105.0);
		gs.yAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
		
		//X-axis is time
		gs.xStyle().get().majorTickStyle().get().labelFormat().set(
			TimeInSecondsToString.instance());
		
		// Integer is the series key type, matching the Integer keys the calculation puts in its
		// map.
		ScatterGraphDataSourceDefault<Integer> dataSource =
			new ScatterGraphDataSourceDefault<Integer>(Integer.class, gs, series);
		ScatterGraphView<Integer> ret = new ScatterGraphView<Integer>(
			dataSource, true);
		ScatterGraphActions.enableZoom(dataSource, ret);
		
		// Save is wired to the same data source the graph draws from.
		PCR.enableSave(dataSource, ret);
		
		components.add(ret);
		
		// The checkbox is in the composite's view list either way, but appears on the graph only
		// in god mode.
		if(PCR.godModeEnabled())
			ret.addComponent(setpointCheckbox.getComponent());
		
		JComponent component = ret.getComponent();
		
		return new CompositeView(components, component, false);
	}
	
	/**
	 * Make view of all temperatures
	 * 
	 * @param ts CList of all temperatures
	 * @param tsl SelectionSet of Integer, indicating which Temperatures are selected
	 * 
	 * @return view of temperatures
	 */
	public static JView makeView(
		Prop<CList<Temperatures>> ts,
		Prop<SelectionSet<Integer>> tsl)
	{
		List<JView> components = new LinkedList<JView>();
		
		Props.editable("displayAll", Boolean.TRUE);
		
		Prop<Boolean> setpointProp = Props.editable("setpoint", false);
		BooleanPropCheckboxEditor setpointCheckbox =
			BooleanPropCheckboxEditor.create(setpointProp,
				Props.create("setpointName", Messages.getString("TemperaturesViewFactory.display_setpoint_checkbox")));
		components.add(setpointCheckbox);
		
		// A null temperatures Prop makes the calculation draw every entry of ts, keying series 0,
		// 1, 2 and so on by list position, the same Integer type the selection set tsl holds.
		TemperaturesToSeriesCalculation series =
			new TemperaturesToSeriesCalculation(null,
				setpointProp, ts);
		GraphSettings<Integer> gs = new GraphSettings<Integer>(tsl);
		gs.xStyle().get().axisTitle().set(Messages.getString("TemperaturesViewFactory.time_in_minutes_and_seconds")); //$NON-NLS-1$
		gs.yStyle().get().axisTitle().set(Messages.getString("TemperaturesViewFactory.temperature_in_degrees_celsius")); //$NON-NLS-1$
		
		//Padding and required limits
		gs.xAxis().get().paddingMin().set(0.03);
		gs.xAxis().get().paddingMax().set(0.03);
		gs.xAxis().get().setRequiredLimits(0.0, 30.0);
		gs.xAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
		
		gs.yAxis().get().setRequiredLimits(40.0, 105.0);
		gs.yAxis().get().useRequestedLimits(AxisLimitState.EnabledForAutoZoom);
		
		//X-axis is time
		gs.xStyle().get().majorTickStyle().get().labelFormat().set(
			TimeInSecondsToString.instance());
		
		ScatterGraphDataSourceDefault<Integer> dataSource =
			new ScatterGraphDataSourceDefault<Integer>(Integer.class, gs, series);
		ScatterGraphView<Integer> ret =
			new ScatterGraphView<Integer>(dataSource, true);
		ScatterGraphActions.enableZoom(dataSource, ret);
		// Selection is enabled only in this builder, which is also the only one that passes a
		// SelectionSet to GraphSettings.
		ScatterGraphActions.enableSelect(dataSource, ret);
		
		PCR.enableSave(dataSource, ret);
		
		components.add(ret);
		
		// Left-aligned holder with a 2-pixel horizontal gap and no vertical gap; it is added to
		// the graph only in god mode.
		JPanel correctCheckboxContainer = new JPanel(new FlowLayout(
			FlowLayout.LEFT, 2, 0));
		if(PCR.godModeEnabled())
		{
			correctCheckboxContainer.add(setpointCheckbox.getComponent());
			ret.addComponent(correctCheckboxContainer);
			
		}
		
		return new CompositeView<Temperatures>(components, ret.getComponent(),
			false);
	}
	
}
