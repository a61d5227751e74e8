package org.tornetro.graph.generic.scatter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

/**
 * An ID->scatter data implementation backed by a Map.
 * <p>
 * The ID is the key for each ScatterData entry (i.e. series).
 * 
 * 
 */
public class ScatterGraphDataMapDefault<T extends Comparable<T>> extends TreeMap<T, List<ScatterData<T>>>
	implements ScatterGraphDataMap<T>
{

	/**
	 * Gets an array list containing the contents of the data source.
	 * 
	 * @param source
	 * @return
	 */
	public static <T extends Comparable<T>> ArrayList<ScatterData<T>> asList(ScatterGraphDataSource<T> source)
	{
		// source.size() counts the entries in every list, so the list is sized to hold them all.
		ArrayList<ScatterData<T>> out = new ArrayList<ScatterData<T>>(source.size());
		for (ScatterData<T> sd : source)
		{
			out.add(sd);
		}
		return out;
	}

	/**
	 * Gets an iterator through the given map. Note that if the map changes, the iterator becomes invalid.
	 * 
	 * @param map
	 * @return
	 */
	public static <T extends Comparable<T>> Iterator<ScatterData<T>> iterator(final NavigableMap<T, List<ScatterData<T>>> map)
	{
		// Handled separately because firstKey() throws NoSuchElementException on an empty map.
		if (map.isEmpty())
			return new Iterator<ScatterData<T>>()
			{

				@Override
				public boolean hasNext()
				{
					return false;
				}

				@Override
				public ScatterData<T> next()
				{
					return null;
				}

			};

		return new Iterator<ScatterData<T>>()
		{

			T key = map.firstKey();
			// Each list is copied as it is reached, so later changes to that list do not affect
			// this pass.
			Iterator<ScatterData<T>> lit = new LinkedList<ScatterData<T>>(map.firstEntry().getValue())
				.iterator();

			@Override
			public boolean hasNext()
			{
				// Moves past keys whose lists are empty, so true means next() has an element.
				while (!lit.hasNext())
				{
					Map.Entry<T, List<ScatterData<T>>> e = map.higherEntry(key);
					if (e == null)
						return false;
					key = e.getKey();
					lit = new LinkedList<ScatterData<T>>(e.getValue()).iterator();
				}
				return true;
			}

			@Override
			public ScatterData<T> next()
			{
				if (lit.hasNext())
				{
					return lit.next();
				}
				else
				{
					Map.Entry<T, List<ScatterData<T>>> e = map.higherEntry(key);
					if (e == null)
					{
						// This shouldn't happen since it is guarded by hasNext(), but still...
						// To be safe, just return null if called when
						// there is no next
						return null;
					}
					else
					{
						key = e.getKey();
						lit = new LinkedList<ScatterData<T>>(e.getValue()).iterator();
						// Recursing moves past keys whose lists are empty until an element is
						// found.
						return next();
					}
				}
			}
		};
	}

	/**
	 * Gets an iterable view of the given map. Note that if the map changes, the view becomes invalid.
	 * 
	 * @param map
	 * @return
	 */
	public static <T extends Comparable<T>> Iterable<ScatterData<T>> iterable(
		final NavigableMap<T, List<ScatterData<T>>> map)
	{
		return new Iterable<ScatterData<T>>()
		{
			@Override
			public Iterator<ScatterData<T>> iterator()
			{
				return ScatterGraphDataMapDefault.iterator(map);
			}
		};
	}

	/**
	 * Adds the scatter data using its id as the key
	 * 
	 * @param sd
	 */
	public void add(ScatterData<T> sd)
	{
		put(sd.id(), sd);
	}

	/**
	 * Puts the scatter data under the given ID
	 * 
	 * @param id
	 * @param sd
	 */
	public void put(T id, ScatterData<T> sd)
	{
		// Adds to the existing list, so several series can share one id. Adding the same data
		// twice stores it twice.
		if (containsKey(id))
		{
			get(id).add(sd);
		}
		else
		{
			List<ScatterData<T>> l = new LinkedList<ScatterData<T>>();
			l.add(sd);
			// Resolves to TreeMap.put because l is a List, and the first series for an id gets a
			// new LinkedList.
			put(id, l);
		}
	}

}
