/*
 * An array-backed Vec of any length that works the same way as XY and can be compared with it. The
 * constructors copy their input, and add and scale hand off to Vecs and return new vecs. Equality
 * checks size and then each component, against any Vec implementation.
 */
package org.tornetro.vector;

import java.util.Arrays;

/**
 * Default {@link Vec} implementation
 * 
 */
public class Vector implements Vec
{	
	/**
	 * Components
	 */
	private final double[] vals;

	/**
	 * Create vec of specified dimensions
	 * @param vals Components
	 */
	public Vector(double... vals)
	{
		// Cloning means a caller who keeps the varargs array and changes it later cannot alter
		// this vector.
		this.vals = vals.clone();
	}
	
	/**
	 * @param vec Vec to copy
	 */
	public Vector(Vec vec)
	{
		// Reading through val(i) copies any Vec implementation, so the copy does not depend on the
		// source's storage.
		this.vals = new double[vec.size()];
		for (int i = 0; i < this.vals.length; i++)
		{
			vals[i] = vec.val(i);
		}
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

	@Override
	public double x()
	{
		return vals[0];
	}

	@Override
	public double y()
	{
		return vals[1];
	}

	@Override
	public double z()
	{
		return vals[2];
	}

	@Override
	public int u()
	{
		// The int cast truncates toward zero, so 2.7 gives 2 and -2.7 gives -2.
		return (int) x();
	}
	
	@Override
	public int v()
	{
		return (int) y();
	}
	
	@Override
	public int w()
	{
		return (int) z();
	}

	public String toString()
	{
		return Arrays.toString(vals);
	}

	@Override
	public double val(int dim)
	{
		return vals[dim];
	}

	@Override
	public int size()
	{
		return vals.length;
	}
	
	public boolean equals(Object other)
	{
		if (other == null) return false;
		if (!(other instanceof Vec)) return false;
		Vec ovec= (Vec) other;
		if (ovec.size() != size()) return false;
		for (int i = 0; i < size(); i++)
		{
			// Doubles are compared with !=, so a NaN component never matches, while 0.0 matches
			// -0.0.
			if (val(i) != ovec.val(i)) return false;
		}
		return true;
	}

	@Override
	public int hashCode()
	{
		// This formula is the same as XY.hashCode, so an XY and a Vector that are equal also share
		// a hash. For example, (1,1) gives 0.015889, which truncates to 0.
		if (size() == 2)
		{
			return (int) (-0.548978 * x() + 0.564867 * y());
		}
		if (size() == 3)
		{
			return (int) (-0.548978 * x() + 0.564867 * y()
				+ 123.894375 * z());
		}
		double val = 0;
		for (double d : vals)
		{
			val += 347.82345792 * d;
		}
		return (int) val;
	}
	
	@Override
	public int ival(int dim) throws IndexOutOfBoundsException
	{
		return (int) val(dim);
	}
}
