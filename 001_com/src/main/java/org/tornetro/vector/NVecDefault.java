package org.tornetro.vector;

/**
 * Container which has a normalized version and
 * a non-normalized version
 */
public class NVecDefault implements NVec
{
	/**
	 * Both references are kept as given, and nothing checks that normalized really is the
	 * normalized form of raw.
	 */
	private final Vec normalized;
	private final Vec raw;
	
	/**
	 * Construct a {@link NVecDefault}
	 * @param normalized Normalized version of a {@link Vec}
	 * @param raw Raw version of a {@link Vec}
	 */
	public NVecDefault(
			Vec normalized,
			Vec raw)
	{
		super();
		this.normalized = normalized;
		this.raw = raw;
	}

	/**
	 * Every Vec accessor reads the normalized vector; raw is reachable only through raw().
	 */
	@Override
	public double val(int index) throws IndexOutOfBoundsException
	{
		return normalized.val(index);
	}

	@Override
	public int ival(int index) throws IndexOutOfBoundsException
	{
		return normalized.ival(index);
	}

	@Override
	public double x() throws IndexOutOfBoundsException
	{
		return normalized.x();
	}

	@Override
	public double y() throws IndexOutOfBoundsException
	{
		return normalized.y();
	}

	@Override
	public double z() throws IndexOutOfBoundsException
	{
		return normalized.z();
	}

	@Override
	public int u() throws IndexOutOfBoundsException
	{
		return normalized.u();
	}

	@Override
	public int v() throws IndexOutOfBoundsException
	{
		return normalized.v();
	}

	@Override
	public int w() throws IndexOutOfBoundsException
	{
		return normalized.w();
	}

	@Override
	public int size()
	{
		return normalized.size();
	}

	/**
	 * Adds to the normalized vector. Call raw() to
	 * operate on the raw vector instead. 
	 */
	@Override
	public Vec add(Vec other)
	{
		// The result is a plain Vec. The raw vector is not carried along, so the sum is no longer
		// an NVec.
		return normalized.add(other);
	}

    /**
     * Scales the normalized vector. Call raw() to
     * operate on the raw vector instead. 
     */
    @Override
	public Vec scale(double factor)
	{
		return normalized.scale(factor);
	}
	
	/**
	 * @return Non-normalized version of this {@link NVec}  
	 */
	@Override
	public Vec raw()
	{
		return raw;
	}
}
