package org.tornetro.util;

import java.util.Collection;

/**
 * Factory methods for {@link Target}s
 */
public class Targets
{
	private Targets()
	{
	}

	/**
	 * @param collection collection to add to
	 * @return target that adds each instance put to the collection
	 */
	public static <T> Target<T> toCollection(final Collection<T> collection)
	{
		return new Target<T>()
		{
			@Override
			public void put(T t)
			{
				// The return value of add is ignored, so a set silently drops duplicates. No
				// synchronisation is added.
				collection.add(t);
			}
		};
	}
}
