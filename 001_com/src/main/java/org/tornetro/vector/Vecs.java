package org.tornetro.vector;

import java.awt.Point;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.tornetro.io.IOSystem;
import org.tornetro.transformer.Transformer;
import org.tornetro.ui.table.ValueExporter;
import org.tornetro.vector.io.VecIO;

/**
 * Factory methods and operations for {@link Vec}s.
 */
public class Vecs
{
	/**
	 * Casts to Vec, so a non-Vec value throws ClassCastException. The cell text is the double's
	 * default string form.
	 */
	static final Transformer<Object, String> X_TRANSFORMER =
		new Transformer<Object, String>()
		{
			@Override
			public String transform(Object t)
			{
				return "" + ((Vec) t).x();
			}
		};

	static final Transformer<Object, String> Y_TRANSFORMER =
		new Transformer<Object, String>()
		{
			@Override
			public String transform(Object t)
			{
				return "" + ((Vec) t).y();
			}
		};
		
	static final Transformer<Object, String> Z_TRANSFORMER =
		new Transformer<Object, String>()
		{
			@Override
			public String transform(Object t)
			{
				return "" + ((Vec) t).z();
			}
		};
	
	
	/**
	 * Create an {@link NVec} from two vecs
	 * @param v0
	 * @param v1
	 * @return NVec
	 */
	public static NVec nvec(Vec v0, Vec v1)
	{
		return new NVecDefault(v0, v1);
	}
	
	
	/**
	 * Returns the smallest distance between point {@link Vec} p 
	 * and a line segment defined by Vecs v0 and v1.  This is found
	 * either using {@link Vecs#distanceToLine(Vec, Vec, Vec)}, or
	 * by finding the distance to v0 or v1, whichever is smaller. 
	 * 
	 * This is a 'safe' version of {@link Vecs#distanceToSegment(Vec, Vec, Vec)}
	 * in which v0 and v1 are allowed to be the same
	 * 
	 * @param v0 One end point of segment
	 * @param v1 Other end point of segment
	 * @param point Point to find distance from
	 * @return Smallest distance between vecs and segment
	 */
	public static double distanceToSegmentRobust(Vec v0, Vec v1, Vec point)
	{
		double dx = v1.x() - v0.x();
		double dy = v1.y() - v0.y();
		// Coincident ends would make the denominator below zero. This case falls back to the plain
		// point distance.
		if ((dx == 0) && (dy == 0))
		{
			return distance(v0, point);
		}

		// t is the projection of point onto the segment direction, in units of segment length. For
		// v0=(0,0), v1=(2,0) and point=(1,1), t = 2/4 = 0.5, so the nearest point is (1,0) and the
		// distance is 1. For point=(3,1), t = 1.5, so it is clamped to v1 and the distance is
		// about 1.414.
		double t = ((point.x() - v0.x()) * dx + (point.y() - v0.y()) * dy)
			/ (dx * dx + dy * dy);

		Vec nearest;
		if (t < 0)
		{
			nearest = v0;
		}
		else if (t > 1)
		{
			nearest = v1;
		}
		else
		{
			nearest = xy(v0.x() + t * dx, v0.y() + t * dy);
		}

		// distance rejects vecs of different sizes, and the interior nearest point is a
		// two-component XY. So point should have exactly two components, and match v0 and v1 when
		// t is clamped.
		return distance(point, nearest);
	}

	
	/**
	 * {@link ValueExporter} for {@link Vec} values in a {@link VecTableTools}
	 * @param valueName
	 * @param unitName
	 * @return Exporter for Vec values
	 */
	public static ValueExporter vecExporter(final String valueName,
		final String unitName)
	{
		// Only the x and y columns are exported, so a z component never appears.
		return new ValueExporter(Vec.class, Arrays.asList(X_TRANSFORMER,
			Y_TRANSFORMER), valueName, unitName);
	}
	
	/**
	 * When considering a 2D vec as a line segment from 'a' to 'b', find gradient
	 * 
	 * @param a
	 * @param b
	 * @return Gradient
	 */
	public static double gradient(Vec a, Vec b)
	{
		// This is double division, so a vertical segment gives an infinite gradient and identical
		// points give NaN; neither throws.
		return (b.y() - a.y()) / (b.x() - a.x());
	}

	/**
	 * Return vec a fractional distance 't' along a line. 0 gives a, 1 gives b,
	 * 0.5 gives the mid-point, and 2 gives a point the same distance past b as b
	 * is from a. The result vec has the same size as the smaller input vec.
	 * 
	 * @param a
	 * @param b
	 * @param t
	 *          Fractional position on line
	 * @return Interpolated vec
	 */
	public static Vec interpolate(Vec a, Vec b, double t)
	{
		int size = Math.min(a.size(), b.size());
		double[] newVals = new double[size];
		for (int i = 0; i < size; i++)
		{
			// For a=(0,0), b=(2,4): t=0.5 gives (1,2) and t=2 gives (4,8). Components past the
			// shorter input are dropped.
			newVals[i] = a.val(i) + t * (b.val(i) - a.val(i));
		}
		return new Vector(newVals);
	}

	/**
	 * Given 2D inputs on the axes of a rectangle and a point which is between
	 * them, calculate 2D output. - in being at the [0,0] corner, [1,0] being at
	 * min x and max y, etc.
	 * 
	 * @param in00 'Bottom left' input vec
	 * @param in10 'Bottom right' input vec
	 * @param in01 'Top left' input vec
	 * @param in11 'Top right' input vec
	 * @param inPoint Position on rectangle, from 0 to 1
	 * @return Corresponding output vec
	 */
	public static Vec interpolate(Vec in00, Vec in10, Vec in01, Vec in11,
		Vec inPoint)
	{
		// Interpolates along x on the bottom and top edges first, then between those two results
		// along y. With inPoint=(0.5,0.5), the result is the average of the four corners.
		Vec botStart = interpolate(in00, in10, inPoint.x());
		Vec topStart = interpolate(in01, in11, inPoint.x());
		return interpolate(botStart, topStart, inPoint.y());
	}

	/**
	 * @param vec
	 * @return Vec with component 0 = radius, 1 = theta (with -Pi = Pi)
	 */
	public static Vec toPolar(Vec vec)
	{
		double x, y, r, t;
		if (vec.size() < 2)
			throw new IllegalArgumentException(
				"Vec for toPolar must have at least two elements");
		x = vec.x();
		y = vec.y();
		r = Math.sqrt(x * x + y * y);
		// atan2 gives theta in [-Pi, Pi]. The origin maps to (0,0).
		t = Math.atan2(y, x);
		return new XY(r, t);
	}

	/**
	 * @param vals
	 *          Values
	 * @param start
	 *          Starting x value
	 * @return List of points with x coords one apart starting from start, and the
	 *         y value taken from input Array
	 */
	public static List<Vec> toCurve(double[] vals, double start)
	{
		return toCurve(vals, start, 1);
	}

	/**
	 * @param vals
	 * @param start
	 * @param delta
	 *          Change in x for each successive point
	 * @return List of points with x coords 'delta' apart starting from start, and
	 *         the y value taken from input Array
	 */
	public static List<Vec> toCurve(double[] vals, double start, double delta)
	{
		List<Vec> pts = new ArrayList<Vec>(vals.length);
		double x = start;
		for (double y : vals)
		{
			pts.add(xy(x, y));
			// x is built by repeated addition, so it equals start + i*delta only up to rounding.
			x += delta;
		}
		return pts;
	}

	/**
	 * @param degrees
	 * @return Radians
	 */
	public static double toRadians(double degrees)
	{
		return (degrees / 180.0) * Math.PI;
	}

	/**
	 * @param radians
	 * @return Degrees
	 */
	public static double toDegrees(double radians)
	{
		return radians / Math.PI * 180.0;
	}

	/**
	 * @param vec
	 *          Vec with component 0 = radius, 1 = theta (in radians)
	 * @return Equivalent cartesian vec
	 */
	public static Vec toCartesian(Vec vec)
	{
		if (vec.size() < 2)
			throw new IllegalArgumentException(
				"Vec for toPolar must have at least two elements");
		double r, t;
		r = vec.val(0);
		t = vec.val(1);
		return xy(r * Math.cos(t), r * Math.sin(t));
	}

	/**
	 * @param vec
	 * @return Length
	 */
	public static double length(Vec vec)
	{
		// Covers every component, so an empty vec has length 0.
		double lsquared = 0;
		for (int i = 0; i < vec.size(); i++)
		{
			lsquared += vec.val(i) * vec.val(i);
		}
		return Math.sqrt(lsquared);
	}

	/**
	 * Output vec will have min(vecs) sizes
	 * 
	 * @param v1
	 * @param v2
	 * @return v1 - v2
	 */
	public static Vec subtract(Vec v1, Vec v2)
	{
		// Extra components of the longer vec are dropped. For example, (1,2,3) - (10,20) =
		// (-9,-18).
		int size = Math.min(v1.size(), v2.size());
		double[] newVals = new double[size];
		for (int i = 0; i < size; i++)
		{
			newVals[i] = v1.val(i) - v2.val(i);
		}
		return new Vector(newVals);
	}

	/**
	 * Output vec will have min(vecs) sizes
	 * 
	 * @param v1
	 * @param v2
	 * @return v1 + v2
	 */
	public static Vec add(Vec v1, Vec v2)
	{
		int size = Math.min(v1.size(), v2.size());
		double[] newVals = new double[size];
		for (int i = 0; i < size; i++)
		{
			newVals[i] = v1.val(i) + v2.val(i);
		}
		return new Vector(newVals);
	}

	/**
	 * Output vec will have min(vecs) sizes, and will have components equal to
	 * product of coresponding input components
	 * 
	 * @param v1
	 * @param v2
	 * @return v1 * v2
	 */
	public static Vec multiply(Vec v1, Vec v2)
	{
		int size = Math.min(v1.size(), v2.size());
		double[] newVals = new double[size];
		for (int i = 0; i < size; i++)
		{
			newVals[i] = v1.val(i) * v2.val(i);
		}
		return new Vector(newVals);
	}

	public static double distance(Vec v1, Vec v2)
	{
		return Math.sqrt(distanceSquared(v1, v2));
	}

	/**
	 * Returns the smallest distance between point {@link Vec} p 
	 * and a line segment defined by Vecs v0 and v1.  This is found
	 * either using {@link Vecs#distanceToLine(Vec, Vec, Vec)}, or
	 * by finding the distance to v0 or v1, whichever is smaller. 
	 * 
	 * v0 and v1 must be different {@link Vec}s or an {@link IllegalArgumentException}
	 * will be thrown
	 * 
	 * @param v0 One end point of segment
	 * @param v1 Other end point of segment
	 * @param point Point to find distance from
	 * @return Smallest distance between vecs and segment
	 */
	public static double distanceToSegment(Vec v0, Vec v1, Vec point)
	{
		double dx = v1.x() - v0.x();
		double dy = v1.y() - v0.y();
		// Coincident ends would divide zero by zero below, so this case is rejected instead.
		if ((dx == 0) && (dy == 0))
		{
			throw new IllegalArgumentException(
				"p1 and p2 cannot be the same point");
		}

		double t = ((point.x() - v0.x()) * dx + (point.y() - v0.y()) * dy)
			/ (dx * dx + dy * dy);
		
		Vec nearest;
		if (t < 0)
		{
			nearest = v0;
		}
		else if (t > 1)
		{
			nearest = v1;
		}
		else
		{
			nearest = xy(v0.x() + t * dx, v0.y() + t * dy);
		}

		return distance(point, nearest);
	}

	/**
	 * Returns the minimum distance between a line defined by v0 and v1 and the
	 * point point. This can be best thought of as the distance to the nearest
	 * point on an 'infinite' line passing through v0 and v1.
	 * 
	 * v0 and v1 must be different {@link Vec}s, or otherwise an {@link IllegalArgumentException}
	 * will be thrown.
	 * 
	 * @param v0 One point on line
	 * @param v1 Other point on line
	 * @param point Point to meassure to
	 * @return Distance from line
	 */
	public static double distanceToLine(Vec v0, Vec v1, Vec point)
	{
		double dx = v1.x() - v0.x();
		double dy = v1.y() - v0.y();
		if ((dx == 0) && (dy == 0))
		{
			throw new IllegalArgumentException(
				"p1 and p2 cannot be the same point");
		}

		// t is not clamped here, so the nearest point can lie beyond v0 or v1. With v0=(0,0),
		// v1=(1,0) and point=(5,3), nearest is (5,0) and the distance is 3.
		double t = ((point.x() - v0.x()) * dx + (point.y() - v0.y()) * dy)
			/ (dx * dx + dy * dy);
		Vec nearest = xy(v0.x() + t * dx, v0.y() + t * dy);

		return distance(point, nearest);
	}
	
	/**
	 * Transformer which converts x and y components or an input {@link Vec}
	 * using provided transformers
	 * @param xFunc
	 * @param yFunc
	 * @return x and y transformer
	 */
	public static Transformer<Vec, Vec> xyFunc(
		final Transformer<Double, Double> xFunc,
		final Transformer<Double, Double> yFunc)
	{
		return new Transformer<Vec, Vec>()
		{
			@Override
			public Vec transform(Vec t)
			{
				return xy(xFunc.transform(t.x()), yFunc.transform(t.y()));
			}
		};
	}

	/**
	 * Create Iterable which provides XY {@link Vec}s for a source of x vals which
	 * are transformed into y vals, using the supplied transformer
	 * @param xSource
	 * @param yTrans
	 * @return XY vecs from x source and function
	 */
	public static Iterable<Vec> create(final Iterable<? extends Number> xSource, 
		final Transformer<Double, Double> yTrans)
	{
		return new Iterable<Vec>()
		{			
			@Override
			public Iterator<Vec> iterator()
			{
				// A new source iterator is taken per traversal. y is computed again on every next
				// call.
				final Iterator<? extends Number> it = xSource.iterator();
				return new Iterator<Vec>()
				{
					/**
					 * Removal is not supported, so this does nothing
					 */
					@Override
					public void remove()
					{
					}
					
					@Override
					public Vec next()
					{
						double x = it.next().doubleValue();
						return xy(x, yTrans.transform(x));
					}
					
					@Override
					public boolean hasNext()
					{
						return it.hasNext();
					}
				};
			}
		};
	}
	
	/**
	 * @param v1
	 * @param v2
	 * @return [v1 - v2].[v1 - v2]
	 * @throws IllegalArgumentException If sizes do not match
	 */
	public static double distanceSquared(Vec v1, Vec v2)
	{
		// Unlike add and subtract, mismatched sizes are rejected rather than truncated.
		if (v1.size() != v2.size())
		{
			throw new IllegalArgumentException("Vecs must be of the same ordinal size");
		}

		double m = 0;
		for (int i = 0; i < v1.size(); i++)
		{
			double d = v1.val(i) - v2.val(i);
			m += d * d;
		}

		return m;
	}
	
	/**
	 * @param v1
	 * @param v2
	 * @return Dot product
	 */
	public static double dot(Vec v1, Vec v2)
	{
		// Truncates to the shorter vec, so an empty input gives 0.
		int size = Math.min(v1.size(), v2.size());
		double d = 0;
		for (int i = 0; i < size; i++) {
			d += v1.val(i) * v2.val(i);
		}
		return d;
	}

	public static Vec xy(Point p)
	{
		return new XY(p.getX(), p.getY());
	}

	public static Vec xy(double x, double y)
	{
		return new XY(x, y);
	}

	public static Point2D point(Vec v)
	{
		return new Point2D.Double(v.x(), v.y());		
	}
	
	public static Vec xyz(double x, double y, double z)
	{
		return new XYZ(x, y, z);
	}

	public static Vec xyz(double[] v)
	{
		return xyz(v, 0);
	}

	public static Vec xyz(double[] v, int offset)
	{
		// Needs offset+2 within the array, or ArrayIndexOutOfBoundsException is thrown.
		return new XYZ(v[offset], v[offset + 1], v[offset + 2]);
	}

	public static Vec xy(double[] v)
	{
		return xy(v, 0);
	}

	public static Vec xy(double[] v, int offset)
	{
		return new XY(v[offset], v[offset + 1]);
	}

	public static Vec vec(double... vals)
	{
		// The array is copied, so later changes by the caller do not reach the vec.
		return new Vector(Arrays.copyOf(vals, vals.length));
	}
	
	public static Vec xyz()
	{
		return xyz(0, 0, 0);
	}

	/**
	 * @param vec
	 * @return Duplicate vec
	 */
	public static Vec dup(Vec vec)
	{
		return new Vector(vec);
	}

	/**
	 * @param vec
	 * @return Vec, with values rounded
	 */
	public static Vec round(Vec vec)
	{
		double[] values = new double[vec.size()];
		for (int i = 0; i < values.length; i++)
		{
			// Math.round rounds halves upward: 2.5 gives 3 and -2.5 gives -2. NaN gives 0.
			values[i] = Math.round(vec.val(i));
		}
		return vec(values);
	}
	
	/**
	 * Find range of component in vector
	 * @param vec
	 * @return Range {@link Vec} with {@link #min(Vec)} and {@link #max(Vec)}
	 */
	public static Vec range(Vec vec)
	{
		double min = Double.POSITIVE_INFINITY;
		double max = Double.NEGATIVE_INFINITY;
		// The empty case is rejected before the loop, so the infinite starting values never
		// escape. For (3,-1,2) the result is (-1,3).
		if (vec.size() == 0)
		{
			throw new IndexOutOfBoundsException("Vec has no elements");
		}
		for (int i = 0; i < vec.size(); i++)
		{
			double val = vec.val(i);
			min = Math.min(min, val);
			max = Math.max(max, val);
		}
		return range(min, max);
	}
	
	/**
	 * Create a {@link Vec} representing a range.  This is just the same
	 * as {@link #xy(double, double)} to make things neater
	 * @param min
	 * @param max
	 * @return Vec representing range between min and max
	 */
	public static Vec range(double min, double max)
	{
		return xy(min, max);
	}
	
	/**
	 * @param vec
	 * @return {@link Vec#x()}
	 * @throws IndexOutOfBoundsException if vec is empty
	 */
	public static double min(Vec vec)
	{
		return vec.x();
	}
	
	/**
	 * @param vec
	 * @return {@link Vec#y()}
	 * @throws IndexOutOfBoundsException unless vec has at least two components
	 */
	public static double max(Vec vec)
	{
		return vec.y();
	}
	
	/**
	 * @param a
	 * @param b
	 * @return Vec of the coordinates of a and b
	 */
	public static Vec lineVec(Vec a, Vec b)
	{
		return lineVec(a.x(), a.y(), b.x(), b.y());
	}
	
	/**
	 * Same as {@link #vec(double...)}, but for creating vectors
	 * representing a set of line coordinates.
	 * @param ax
	 * @param ay
	 * @param bx
	 * @param by
	 * @return Vec representing line
	 */
	public static Vec lineVec(double ax, double ay, double bx, double by)
	{
		return vec(ax, ay, bx, by);
	}
	
	/**
	 * @param a
	 * @param b
	 * @return Line2D drawn from a to b
	 */
	public static Line2D.Double line(Vec a, Vec b)
	{
		return new Line2D.Double(a.x(), a.y(), b.x(), b.y());
	}
	
	/**
	 * Create a translation of v, with x and y offset as specified
	 * @param v
	 * @param dx
	 * @param dy
	 * @return v  with x and y translated
	 */
	public static Vec translateXY(Vec v, double dx, double dy)
	{
		return xy(v.x() + dx, v.y() + dy);
	}
	
	/**
	 * Create a translation of v with any x and y components being moved
	 * by dx and dy respectively
	 * @param v
	 * @param dx
	 * @param dy
	 * @return v with x and y translated
	 */
	public static Vec translate(Vec v, double dx, double dy)
	{
		// Two-component input keeps the XY form. Inputs with fewer than two components throw on
		// x() or y().
		if (v.size() == 2)
		{
			return translateXY(v, dx, dy);
		}
		double[] vals = new double[v.size()];
		vals[0] = v.x() + dx;
		vals[1] = v.y() + dy;
		// Components beyond y are carried over unchanged.
		for (int i = 2; i < vals.length; i++)
		{
			vals[i] = v.val(i);
		}
		return vec(vals);
	}
	
	/**
	 * Initialise a system to handle vectors
	 * @param ios
	 */
	public static void initIO(IOSystem ios)
	{
		// Each type gets both a lower-case and a capitalised alias, so either spelling can be
		// used.
		ios.alias("vec", Vec.class);
		ios.alias("Vec", Vec.class);
		ios.alias("xy", XY.class);
		ios.alias("XY", XY.class);
		ios.alias("xyz", XYZ.class);
		ios.alias("XYZ", XYZ.class);
		ios.registerConverter(VecIO.converter());
	}
	
	/**
	 * @param vecs Vecs to concatenate into one big vec
	 * @return Concatenation
	 */
	public static Vec concat(Vec ... vecs)
	{
		// The first pass sizes the array and the second fills it. No vecs gives an empty vec.
		int size = 0;
		for (Vec vec : vecs)
		{
			size += vec.size();
		}
		double vals[] = new double[size];
		int count=0;
		for (Vec vec : vecs)
		{
			for (double val : vals(vec))
			{
				vals[count++] = val;
			}
		}
		return vec(vals);
	}
	
	/**
	 * Given an array of source Iterables of Numbers, create a new Iterable which
	 * produces vecs 'zipped together' from the supplied sources
	 * @param sources
	 * @return Zipped vec iterable
	 */
	public static Iterable<Vec> unzip(final Iterable<? extends Number> ... sources)
	{
		return new Iterable<Vec>()
		{			
			@Override
			public Iterator<Vec> iterator()
			{
				final Iterator[] its = new Iterator[sources.length];
				for (int i = 0; i < sources.length; i++)
				{
					its[i] = sources[i].iterator();
				}
				
				return new Iterator<Vec>()
				{
					/**
					 * Removal is not supported, so this does nothing
					 */
					@Override
					public void remove()
					{
					}
					
					@Override
					public Vec next()
					{
						double[] vals = new double[its.length];
						for (int i = 0; i < its.length; i++)
						{
							// Each source advances once per vec, so the vec has one component per
							// source.
							vals[i] = (((Iterator<Number>) its[i]).next()).doubleValue();
						}
						return Vecs.vec(vals);
					}
					
					@Override
					public boolean hasNext()
					{
						// Stops at the shortest source. With no sources this is always true, and
						// next gives an empty vec each time.
						for (Iterator<?> it : its)
						{
							if (!it.hasNext())
							{
								return false;
							}
						}
						return true;
					}
				};
			}
		};
	}
	
	/**
	 * Zip together an array of input vecs, resulting in a vec with value
	 * number = number of input vecs, and val(i) = vecs[i].val().
	 * @param vecs
	 * @return Zipped vecs
	 */
	public static Iterable<Vec> zip(final Vec ... vecs)
	{
		return new Iterable<Vec>()
		{			
			@Override
			public Iterator<Vec> iterator()
			{
				final VecIterator[] its = new VecIterator[vecs.length];
				// This buffer is reused on every next call. That is fine because vec copies it, so
				// returned vecs never share it.
				final double[] vals = new double[vecs.length];
				for (int i = 0; i < its.length; i++)
				{
					// Each iterator() call starts fresh iterators, so the iterable can be
					// traversed more than once.
					its[i] = new VecIterator(vecs[i]);
				}
				
				return new Iterator<Vec>()
				{
					/**
					 * Removal is not supported, so this does nothing
					 */
					@Override
					public void remove()
					{
					}
					
					@Override
					public Vec next()
					{						
						for (int i = 0; i < its.length; i++)
						{
							vals[i] = its[i].next();
						}
						return Vecs.vec(vals);
					}
					
					@Override
					public boolean hasNext()
					{
						for (VecIterator it : its)
						{
							if (!it.hasNext())
							{
								return false;
							}
						}
						return true;
					}
				};
			}
		};
	}
	
	/**
	 * Create iterable which returns the values of the vec individually
	 * 
	 * @param vec
	 * @return Iterable
	 */
	public static Iterable<Double> vals(final Vec vec)
	{		
		return new Iterable<Double>()
		{			
			@Override
			public Iterator<Double> iterator()
			{
				return new VecIterator(vec);
			}
		};
	}
	
	/**
	 * Using {@link Vec#val(int)} to query components,
	 * create a copy of v, with the component at index value set
	 * accordingly.
	 * 
	 * @param v
	 * @param index
	 * @param value
	 * @return Vec as v, but with value specified
	 */
	public static Vec changeComponent(Vec v, int index, double value)
	{
		int size = v.size();
		double[] comp = new double[size];
		for (int i = 0; i < size; i++)
		{
			comp[i] = v.val(i);
		}
		// An index outside the vec throws ArrayIndexOutOfBoundsException, and v itself is never
		// changed.
		comp[index] = value;
		return vec(comp);
	}
	
	/**
	 * Multiply all components of the supplied {@link Vec}
	 * by factor
	 * @param v
	 * @param factor
	 * @return scaled vec
	 */
	public static Vec scale(Vec v, double factor)
	{
		int size = v.size();
		double[] newComp = new double[size];
		for (int i = 0; i < size; i++)
		{
			// The result is always a Vector, even for XY input.
			newComp[i] = v.val(i) * factor;
		}
		return vec(newComp);
	}
	
	private static class VecIterator implements Iterator<Double>
	{
		private int index;
		private final Vec v;
		
		private VecIterator(Vec v)
		{
			this.v = v;
			this.index = 0;
		}
		
		/**
		 * Removal is not supported, so this does nothing
		 */
		@Override
		public void remove()
		{
		}
		
		@Override
		public Double next()
		{
			// Reading past the end throws whatever val throws for v, not NoSuchElementException.
			return v.val(index++);
		}
		
		@Override
		public boolean hasNext()
		{
			return index < v.size();
		}
	}
}
