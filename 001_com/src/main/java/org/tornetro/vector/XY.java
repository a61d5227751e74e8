/*
 * A fixed two-component Vec held in two final fields. Any request for a component past index 1,
 * including z and w, throws IndexOutOfBoundsException through except. Arithmetic goes to Vecs,
 * which returns a Vector.
 */
package org.tornetro.vector;

/**
 * A {@link Vec} which only represents x and y values
 * 
 */
class XY implements Vec
{
	/**
	 * X component
	 */
	private final double x;
	/**
	 * Y component
	 */
	private final double y;

	/**
	 * Creates a specified XY {@link Vec}
	 * 
	 * @param x
	 * @param y
	 */
	public XY(double x, double y)
	{
		this.x = x;
		this.y = y;
	}
	
	@Override
	public Vec add(Vec toAdd)
	{
		return Vecs.add(this, toAdd);
	}
	
	@Override
	public Vec scale(double factor)
	{
		return Vecs.scale(this, factor);
	}
	
	public double x()
	{
		return x;
	}

	public double y()
	{
		return y;
	}

	public int u()
	{
		return (int) x;
	}

	public int v()
	{
		return (int) y;
	}

	public String toString()
	{
		return "<" + x + " , " + y + ">";
	}

	@Override
	public double val(int dim)
	{
		if (dim == 0) return x;
		if (dim == 1) return y;
		// except is declared to return int but always throws, so both the double and int accessors
		// can return its call. Index 2, or any negative index, throws.
		return except(dim);
	}

	@Override
	public int ival(int dim)
	{
		if (dim == 0) return (int) x;
		if (dim == 1) return (int) y;
		return except(dim);	
	}
	
	private int except(int dim)
	{
		throw new IndexOutOfBoundsException("" + dim);
	}

	@Override
	public int w()
	{
		return except(2);
	}

	@Override
	public double z()
	{
		return except(2);
	}

	@Override
	public int size()
	{
		return 2;
	}
	
	@Override
	public boolean equals(Object other)
	{
		if (other == null) return false;
		if (!(other instanceof Vec)) return false;
		Vec ovec= (Vec) other;
		// This matches any Vec of size 2 with equal x and y, including a Vector.
		return ((ovec.size() == 2) && (ovec.x() == x) && (ovec.y() == y));
	}
	
	@Override
	public int hashCode()
	{
		// This matches the size-2 branch of Vector.hashCode, which keeps hashing consistent with
		// the cross-type equals.
		return (int) (-0.548978 * x + 0.564867 * y);
	}
}
