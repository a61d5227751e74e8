/*
 * Wraps a Vec together with two more Vecs, vMin and vMax. Every Vec method is forwarded to the
 * wrapped vector, and accessors expose the two bounds.
 */
package com.norratro.pcr.analysis.hrmauto;

import org.tornetro.vector.Vec;

public class NormVec implements Vec
{

	/**
	 * These fields are package-private and not final, so code in the same package can reassign
	 * them after construction.
	 */
	Vec v, vMin, vMax;

	public NormVec(Vec v, Vec vMin, Vec vMax)
	{
		this.v = v;
		this.vMin = vMin;
		this.vMax = vMax;
	}

	public Vec vMin()
	{
		return vMin;
	}

	public Vec vMax()
	{
		return vMax;
	}

	@Override
	public double val(int dim) throws IndexOutOfBoundsException
	{
		return v.val(dim);
	}

	@Override
	public int ival(int dim) throws IndexOutOfBoundsException
	{
		return v.ival(dim);
	}

	@Override
	public double x() throws IndexOutOfBoundsException
	{
		return v.x();
	}

	@Override
	public double y() throws IndexOutOfBoundsException
	{
		return v.y();
	}

	@Override
	public double z() throws IndexOutOfBoundsException
	{
		return v.z();
	}

	@Override
	public int u() throws IndexOutOfBoundsException
	{
		return v.u();
	}

	/**
	 * This is the integer component accessor from Vec. Inside the class, a bare v refers to the
	 * field.
	 */
	@Override
	public int v() throws IndexOutOfBoundsException
	{
		return v.v();
	}

	@Override
	public int w() throws IndexOutOfBoundsException
	{
		return v.w();
	}

	@Override
	public int size()
	{
		return v.size();
	}

	@Override
	public Vec add(Vec other)
	{
		// add and scale return whatever the wrapped vector returns, so this wrapper's vMin and
		// vMax are not carried into the result.
		return v.add(other);
	}

	@Override
	public Vec scale(double factor)
	{
		return v.scale(factor);
	}

}
