package org.tornetro.vector;

/**
 * A {@link Vec} which represents x, y and z values
 */
class XYZ implements Vec
{
	private final double x;
	private final double y;
	private final double z;

	/**
	 * @param x
	 * @param y
	 * @param z
	 */
	public XYZ(double x, double y, double z)
	{
		this.x = x;
		this.y = y;
		this.z = z;
	}

	@Override
	public Vec add(Vec toAdd)
	{
		// Addition and scaling are delegated to Vecs.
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

	public double z()
	{
		return z;
	}

	public int u()
	{
		// The int views truncate toward zero: 2.9 gives 2 and -1.7 gives -1.
		return (int) x;
	}

	public int v()
	{
		return (int) y;
	}

	public int w()
	{
		return (int) z;
	}

	public String toString()
	{
		// For example "<1.0 , 2.0 , 3.0>".
		return "<" + x + " , " + y + " , " + z + ">";
	}

	@Override
	public double val(int dim)
	{
		if (dim == 0) return x;
		if (dim == 1) return y;
		if (dim == 2) return z;
		// Only dimensions 0, 1 and 2 exist.
		throw new IndexOutOfBoundsException("" + dim);
	}

	@Override
	public int ival(int dim)
	{
		return (int) val(dim);
	}

	@Override
	public int size()
	{
		return 3;
	}

	@Override
	public boolean equals(Object other)
	{
		if (!(other instanceof Vec)) return false;
		Vec ovec = (Vec) other;
		// Equality holds with any three-component Vec, as in Vector.equals.
		return ovec.size() == 3 && ovec.x() == x && ovec.y() == y && ovec.z() == z;
	}

	@Override
	public int hashCode()
	{
		// Must match the size-3 formula in Vector.hashCode
		return (int) (-0.548978 * x + 0.564867 * y + 123.894375 * z);
	}
}
