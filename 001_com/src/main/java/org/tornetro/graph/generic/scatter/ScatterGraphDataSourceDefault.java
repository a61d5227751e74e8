package org.tornetro.graph.generic.scatter;

import java.util.Iterator;
import java.util.List;
import java.util.NavigableMap;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CNavigableMap;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.properties.Prop;
import org.tornetro.properties.map.impl.NavigableMapPropDefault;

/**
 * Default mutable implementation of ScatterGraphDataSource
 * 
 * 
 * @param <T>
 *            type of data being graphed
 */
public class ScatterGraphDataSourceDefault<T extends Comparable<T>> extends BeanDefault implements
	ScatterGraphDataSource<T>
{

	Prop<GraphSettings<T>> settings;
	Prop<CNavigableMap<T, List<ScatterData<T>>>> value;

	/**
	 * Constructor for providing settings and a calculation for the value
	 * 
	 * @param type
	 * @param settings
	 * @param cc
	 */
	@SuppressWarnings("unchecked")
	public ScatterGraphDataSourceDefault(Class<? super T> type, GraphSettings<T> settings,
		Calculation<NavigableMap<T, List<ScatterData<T>>>> cc)
	{
		super();
		// Wraps the given settings in a new editable property; the third constructor adopts the
		// supplied property instead.
		this.settings = editable(GraphSettings.class, "settings", settings);
		// The value is recalculated from cc; type and ScatterData.class give the key and element
		// types.
		this.value = addProp(NavigableMapPropDefault.calculated((Class<T>) type, ScatterData.class, "value", cc));
	}

	/**
	 * Constructor for providing settings and a prop for the value
	 * 
	 * @param settings
	 * @param value
	 */
	public ScatterGraphDataSourceDefault(GraphSettings<T> settings,
		Prop<CNavigableMap<T, List<ScatterData<T>>>> value)
	{
		super();
		this.settings = editable(GraphSettings.class, "settings", settings);
		this.value = addProp(value);
	}

	/**
	 * Constructor for providing settings and a prop for the value
	 * 
	 * @param settings
	 * @param value
	 */
	public ScatterGraphDataSourceDefault(Prop<GraphSettings<T>> settings,
		Prop<CNavigableMap<T, List<ScatterData<T>>>> value)
	{
		super();
		this.settings = addProp(settings);
		this.value = addProp(value);
	}

	@Override
	public Prop<GraphSettings<T>> settings()
	{
		return settings;
	}

	@Override
	public Prop<CNavigableMap<T, List<ScatterData<T>>>> value()
	{
		return value;
	}

	@Override
	public Iterator<ScatterData<T>> iterator()
	{
		// Reads the current map on every call, so each iterator sees the value as it is then.
		return ScatterGraphDataMapDefault.iterator(value().get());
	}

	@Override
	public int size()
	{
		// Sums the sizes of all the lists, so the cost grows with the number of ids.
		int out = 0;
		for (List<ScatterData<T>> sd : value.get().values())
			out += sd.size();
		return out;
	}

}
