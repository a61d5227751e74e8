package org.tornetro.graph.generic.scatter;

import java.util.Iterator;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

public class ScatterGraphUtils
{
	/**
	 * @param data
	 * @return the <b>data-space</b> line segments between consecutive
	 *      values of the series. Yields nothing if data is <code>null</code>.
	 */
	public static <T extends Comparable<T>> Iterable<Vec> lines(final ScatterData<T> data)
	{
		return new Iterable<Vec>()
		{
			@Override
			public Iterator<Vec> iterator()
			{
				return new LineIterator<T>(data);
			}
		};
	}	

	/**
	 * @param data
	 * @return the <b>data-space</b> coordinates of the series, considering
	 *         each value in the series in turn
	 */
	public static <T extends Comparable<T>> Iterable<Vec> points(
		final ScatterData<T> data)
	{
		return new Iterable<Vec>()
		{
			@Override
			public Iterator<Vec> iterator()
			{
				return new PointIterator<T>(data);
			}
		};
	}

	/**
	 * @param data
	 * @param settings
	 * @return the line-coordinates in pixel space
	 */
	public static <T extends Comparable<T>> Iterable<Vec> linesInPixels(
		final ScatterData<T> data, final DataSpaceTransform settings)
	{
		return new Iterable<Vec>()
		{
			@Override
			public Iterator<Vec> iterator()
			{
				return new LineIterator<T>(data, settings);
			}
		};
	}

	/**
	 * @param data
	 * @param settings
	 * @return the point-coordinates in pixel space
	 */
	public static <T extends Comparable<T>> Iterable<Vec> pointsInPixels(
		final ScatterData<T> data, final DataSpaceTransform settings)
	{
		return new Iterable<Vec>()
		{
			@Override
			public Iterator<Vec> iterator()
			{
				return new PointIterator<T>(data, settings);
			}
		};
	}

	
	/**
	 * Without a transform the raw data-space values are walked; with one, the series' pixel
	 * coordinates are used.
	 */
	private final static <T extends Comparable<T>> Iterator<Vec> iteratorFor(ScatterData<T> data,
		DataSpaceTransform settings)
	{
		if(settings == null)
		{
			return data.data().iterator();
		}else
		{
			return data.pixels(settings).iterator();
		}
	}
	

	/**
	 * Yields nothing if given a <code>null</code> series.
	 * 
	 */
	private static class LineIterator<T extends Comparable<T>> implements Iterator<Vec>
	{
		private final ScatterData<T> series;

		private final Iterator<Vec> it;
		private Vec previous;

		LineIterator(ScatterData<T> series)
		{
			this(series, null);
		}
		
		/**
		 * @param series
		 * @param settings optional settings to transform into pixel space
		 */
		public LineIterator(ScatterData<T> series,
			DataSpaceTransform settings)
		{
			this.series = series;
			if(series != null)
			{
				it = iteratorFor(series, settings);
				// The first value is held back so each call to next pairs it with the following
				// value; with fewer than two values no segment is yielded.
				if(it.hasNext()) previous = it.next();
			}else{
				it = null;
			}
		}

		@Override
		public boolean hasNext()
		{
			// The null checks precede dereferencing, so a null series yields nothing; a series
			// with lines turned off also yields nothing.
			return series != null && series.showLines() &&
			previous != null && it.hasNext();
		}

		@Override
		public Vec next()
		{
			Vec c = it.next();
			// A segment is packed as one Vec (x1, y1, x2, y2), e.g. values (1,2) then (3,4) give
			// (1,2,3,4).
			Vec next = Vecs.vec(previous.x(), previous.y(), c.x(), c.y());
			previous = c;
			return next;
		}

		@Override
		public void remove()
		{
			// Unused
		}
	}

	/**
	 * Yields nothing if given a <code>null</code> series.
	 * 
	 */
	private static class PointIterator<T extends Comparable<T>> implements Iterator<Vec>
	{
		private final ScatterData<T> series;

		private final Iterator<Vec> it;

		PointIterator(ScatterData<T> series)
		{
			this(series, null);
		}		
		
		/**
		 * @param series
		 * @param settings optional, in pixels
		 */
		public PointIterator(ScatterData<T> series,
			DataSpaceTransform settings)
		{
			this.series = series;
			if(series != null)
			{
				it = iteratorFor(series, settings);
			}else
			{
				it = null;
			}
		}

		@Override
		public boolean hasNext()
		{
			// The same value list drives points and lines, so turning off points only hides them
			// here, not the line segments.
			return series != null && series.showPoints() && it != null &&
				it.hasNext();
		}

		@Override
		public Vec next()
		{
			return it.next();
		}

		@Override
		public void remove()
		{
			// Unused
		}
	}
}
