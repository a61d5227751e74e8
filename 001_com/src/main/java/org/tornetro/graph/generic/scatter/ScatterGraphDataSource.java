package org.tornetro.graph.generic.scatter;

import java.util.List;

import org.tornetro.collection.CNavigableMap;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.properties.Prop;
import org.tornetro.reference.Reference;
import org.tornetro.transformer.PathStep;

/**
 * Source for scatter data, includes the settings
 * 
 * 
 */
public interface ScatterGraphDataSource<T extends Comparable<T>> extends Reference<CNavigableMap<T, List<ScatterData<T>>>>,
	Iterable<ScatterData<T>>
{

	/**
	 * Declared with raw types so this one step serves a source of any T.
	 */
	public static final PathStep<ScatterGraphDataSource, GraphSettings> toSettings = new PathStep<ScatterGraphDataSource, GraphSettings>()
	{
		@Override
		public Prop<GraphSettings> transform(ScatterGraphDataSource t)
		{
			return t.settings();
		}
	};

	/**
	 * Settings for the underlying data
	 * 
	 * @return
	 */
	Prop<GraphSettings<T>> settings();

	/**
	 * Gets number of scatter data elements
	 * 
	 * @return
	 */
	int size();

}
