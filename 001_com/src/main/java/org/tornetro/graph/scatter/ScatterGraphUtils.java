package org.tornetro.graph.scatter;

import java.util.Iterator;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Utility methods for pulling out useful series and information
 * from {@link ScatterData}.
 */
public class ScatterGraphUtils {
		
	/**
	 * @param data
	 * @return Iterable over connecting lines, will be empty if {@link ScatterData#showLines()}
	 * for data returns false
	 */
	public static Iterable<Vec> lines(final ScatterData data) {
		return new Iterable<Vec>() {
			public Iterator<Vec> iterator() {
				return new LineIterator(data);
			}
		};
	}
	
	/**
	 * @param data
	 * @return Iterable over points, will be empty if {@link ScatterData#showPoints()}
	 * for data returns false
	 */
	public static Iterable<Vec> points(final ScatterData data) {
		return new Iterable<Vec>() {
			public Iterator<Vec> iterator() {
				return new PointIterator(data);
			}
		};
	}

	/**
	 * @param data
	 * @return Iterable over pixel space connecting lines, will be empty if {@link ScatterData#showLines()}
	 * for data returns false
	 */
	public static Iterable<Vec> linesInPixels(final ScatterData data, final DataSpaceTransform settings) {
		return new Iterable<Vec>() {
			public Iterator<Vec> iterator() {
				return new LineIterator(data, settings);
			}
		};
	}
	
	/**
	 * @param data
	 * @return Iterable over pixels, will be empty if {@link ScatterData#showPoints()}
	 * for data returns false
	 */
	public static Iterable<Vec> pointsInPixels(final ScatterData data, final DataSpaceTransform settings) {
		return new Iterable<Vec>() {
			public Iterator<Vec> iterator() {
				return new PointIterator(data, settings);
			}
		};
	}
	
	/**
	 * @param data
	 * @param settings 
	 * @return iterator appropriate to plotting data
	 */
	private static final Iterator<Vec> iteratorFor(ScatterData data, DataSpaceTransform settings) {
		// A null transform means values stay in data space; otherwise each point is mapped to
		// pixels.
		if (settings == null) {
			return data.data().iterator();
		} else {
			return data.pixels(settings).iterator();
		}
	}
	
	/**
	 * Iterates over line segments from a ScatterData
	 */
	private static class LineIterator implements Iterator<Vec> {

		private final ScatterData data;
		
		private final Iterator<Vec> source;
		
		private Vec current;
		
		/**
		 * Construct with data that will give data space values
		 * @param data
		 */
		LineIterator(ScatterData data) {
			this(data, null);
		}
		
		/**
		 * @param data source of line segments, may be null
		 * @param settings transform to use, if null then data space values
		 * will be returned, otherwise pixel values
		 */
		public LineIterator(ScatterData data, DataSpaceTransform settings) {
			this.data = data;
			if (data != null) {
				// The first point is taken up front so that each call to next can pair the
				// previous point with the following one.
				source = iteratorFor(data, settings);
				if (source.hasNext()) {
					// Grab first point 
					current = source.next();
				}
			} else {
				source = null;
			}
		}

		public boolean hasNext() {
			// Segments need a stored point and at least one more, so data with zero or one point
			// gives no lines. For 3 points, 2 segments are produced, each packed as x1, y1, x2,
			// y2.
			return data != null && data.showLines() && current != null && source.hasNext();
		}

		public Vec next() {
			// Capture segment
			Vec next = source.next();
			// The two points are stored in a single vector in the order start x, start y, end x,
			// end y.
			Vec result = Vecs.vec(current.x(), current.y(), next.x(), next.y());
			// Update to be at next point
			current = next;
			return result;
		}

		public void remove() {
			// Not supported
		}
		
	}
	
	
	/**
	 * Iterates over points from a ScatterData
	 */
	private static class PointIterator implements Iterator<Vec> {

		private final ScatterData data;
		
		private final Iterator<Vec> source;
		
		/**
		 * Construct with data that will give data space values
		 * @param data
		 */
		PointIterator(ScatterData data) {
			this(data, null);
		}
		
		/**
		 * @param data source of points, may be null
		 * @param settings transform to use, if null then data space values
		 * will be returned, otherwise pixel values
		 */
		public PointIterator(ScatterData data, DataSpaceTransform settings) {
			this.data = data;
			if (data != null) {
				source = iteratorFor(data, settings);
			} else {
				source = null;
			}
		}

		public boolean hasNext() {
			// Null data, hidden points or a null source all give an empty iteration instead of an
			// exception.
			return data != null && data.showPoints() && source != null && source.hasNext();
		}

		public Vec next() {
			return source.next();
		}

		public void remove() {
			// Not supported
		}
		
	}
	
}
