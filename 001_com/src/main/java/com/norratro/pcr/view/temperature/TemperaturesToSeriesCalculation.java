package com.norratro.pcr.view.temperature;

import com.norratro.pcr.PCR;
import com.norratro.pcr.temperature.TemperaturePoint;
import com.norratro.pcr.temperature.Temperatures;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableMap;
import java.util.Set;

import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.graph.generic.scatter.ScatterData;
import org.tornetro.graph.generic.scatter.ScatterDataDefault;
import org.tornetro.graph.generic.scatter.ScatterGraphDataMapDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.ListProp;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Convert {@link Temperatures} values into a map of scatter data
 * for supplying to a scatter graph view.
 * The map will contain the temperature trace,
 * and the setpoint trace if the setpoint Prop is true.
 * 
 * 
 */
public class TemperaturesToSeriesCalculation
	implements Calculation<NavigableMap<Integer, List<ScatterData<Integer>>>>
{
	
	private final Prop<? extends Temperatures> temperatures;
	
	private final Prop<CList<Temperatures>> allTemperatures;
	
	private final Prop<Boolean> setpoint;
	
	/**
	 * Fixed at construction; nulls are left out so only present Props trigger recalculation.
	 */
	private Set<Changeable> sources;
	
	/**
	 * Construct using temperature data from given Prop
	 * 
	 * @param temperatures the Temperatures to display
	 * @param setpoint true iff setpoint should be displayed
	 * 
	 */
	public TemperaturesToSeriesCalculation(
		final Prop<? extends Temperatures> temperatures,
		final Prop<Boolean> setpoint)
	{
		this(temperatures, setpoint, null);
	}
	
	/**
	 * Construct using temperature data from given Prop.
	 * If allTemperatures is provided, then any
	 * other Temperatures will be displayed in the secondary temperature colour.
	 * If temperatures is null, all Temperatures are displayed.
	 * 
	 * @param temperatures the Temperatures to display
	 * @param setpoint true iff setpoint should be displayed
	 * @param allTemperatures if non-null, this is a CList of ALL Temperatures
	 * 
	 */
	public TemperaturesToSeriesCalculation(
		final Prop<? extends Temperatures> temperatures,
		final Prop<Boolean> setpoint,
		final Prop<CList<Temperatures>> allTemperatures)
	{
		this.temperatures = temperatures;
		this.setpoint = setpoint;
		this.allTemperatures = allTemperatures;
		
		Set<Changeable> newSources = new IdentityHashSet<Changeable>();
		if(temperatures != null)
		{
			newSources.add(temperatures);
			
		}
		if(allTemperatures != null)
		{
			newSources.add(allTemperatures);
			
		}
		// The setpoint Prop is required: calculate reads it unconditionally.
		newSources.add(setpoint);
		
		sources = Collections.unmodifiableSet(newSources);
		
	}
	
	@Override
	public Set<? extends Changeable> getSources()
	{
		return sources;
	}
	
	@Override
	public NavigableMap<Integer, List<ScatterData<Integer>>> calculate()
	{
		ScatterGraphDataMapDefault<Integer> ret =
			new ScatterGraphDataMapDefault<Integer>();
		
		// With no single selection, every Temperatures gets its own key 0, 1, 2... in list order,
		// so selection by index matches these keys.
		if(temperatures == null)
		{
			//Add traces for all temperatures
			if(allTemperatures != null)
			{
				int num = 0;
				for(Temperatures t2 : allTemperatures.get())
				{
					ListProp<TemperaturePoint> tps = t2.contents();
					
					//Temperature always add
					List<Vec> values1 = new LinkedList<Vec>();
					for(TemperaturePoint tp : tps)
					{
						values1.add(Vecs.xy(tp.time(), tp.temperature()));
						
					}
					// Temperature and setpoint lines share the same key so they select together.
					ret.add(ScatterDataDefault.line(num, values1, PCR.TEMPERATURE_COLOR));
					
					//Optional setpoint
					if(setpoint.get())
					{
						List<Vec> values2 = new LinkedList<Vec>();
						for(TemperaturePoint tp : tps)
						{
							values2.add(Vecs.xy(tp.time(), tp.setpoint()));
							
						}
						ret.add(ScatterDataDefault.line(num, values2, PCR.SETPOINT_COLOR));
						
					}
					num++;
					
				}
				
			}
			return ret;
			
		}
		
		//Temperatures selected
		Temperatures selected = temperatures.get();
		
		//Add traces for other temperatures, if applicable
		if(allTemperatures != null)
		{
			for(Temperatures t2 : allTemperatures.get())
			{
				// Comparison is by identity, so an equal but distinct Temperatures is still drawn
				// as secondary.
				if(t2 != selected)
				{
					//Not selected
					
					ListProp<TemperaturePoint> tps = t2.contents();
					List<Vec> values1 = new LinkedList<Vec>();
					for(TemperaturePoint tp : tps)
					{
						values1.add(Vecs.xy(tp.time(), tp.temperature()));
						
					}
					// Key -1 is shared by all unselected traces and the selected one.
					ret.add(ScatterDataDefault.line(-1, values1, PCR.SECONDARY_TEMPERATURE_COLOR));
					
				}
				
			}
			
		}
		
		//Add data for selected
		if(selected == null)
			return new ScatterGraphDataMapDefault<Integer>();
		
		ListProp<TemperaturePoint> tps = selected.contents();
		
		if(setpoint.get())
		{
			List<Vec> values2 = new LinkedList<Vec>();
			for(TemperaturePoint tp : tps)
			{
				values2.add(Vecs.xy(tp.time(), tp.setpoint()));
				
			}
			// Setpoint is added before temperature so the temperature line is added last.
			ret.add(ScatterDataDefault.line(-1, values2, PCR.SETPOINT_COLOR));
			
		}
		
		//Temperature always add
		List<Vec> values1 = new LinkedList<Vec>();
		for(TemperaturePoint tp : tps)
		{
			values1.add(Vecs.xy(tp.time(), tp.temperature()));
			
		}
		ret.add(ScatterDataDefault.line(-1, values1, PCR.TEMPERATURE_COLOR));
		
		return ret;
		
	}
	
}
