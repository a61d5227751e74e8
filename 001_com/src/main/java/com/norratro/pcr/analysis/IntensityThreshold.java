/*
 * Named intensity threshold on a graph coordinate, held as bean properties that implement
 * CoordinateThreshold. Axis starts at 1 and minimum at true, and value is created with a
 * more-than-0.0 comparison; the name is the only property created through editable.
 */
package com.norratro.pcr.analysis;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.comparison.ComparisonType;
import org.tornetro.graph.threshold.CoordinateThreshold;
import org.tornetro.properties.Prop;
import org.tornetro.properties.values.Values;

public class IntensityThreshold extends BeanDefault implements CoordinateThreshold
{

	private final Prop<String> name;
	private final Prop<Integer> axis;
	private final Prop<Boolean> minimum;
	private final Prop<Double> value;
	
	public IntensityThreshold()
	{
		// Default name with a threshold of 0.05.
		this("Intensity Threshold", 0.05);
	}
	
	public IntensityThreshold(String name, double value)
	{
		this.name = editable("name", name);
		axis = create("axis", 1);
		minimum = create("minimum", true);
		this.value = create("value", value, Values.comparison(ComparisonType.MORE_THAN, 0.0));
	}

	@Override
	public Prop<Integer> axis()
	{
		return axis;
	}

	@Override
	public Prop<Boolean> minimum()
	{
		return minimum;
	}

	@Override
	public Prop<Double> value()
	{
		return value;
	}

	@Override
	public Prop<String> name()
	{
		return name;
	}
	
	public String toString()
	{
		// The default instance gives "Intensity Threshold, intensity at least 0.05".
		return name().get() + ", intensity at least " + value().get();
	}
	
}
