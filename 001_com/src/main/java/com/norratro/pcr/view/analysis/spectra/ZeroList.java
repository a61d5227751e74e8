package com.norratro.pcr.view.analysis.spectra;

import java.util.AbstractList;

/**
 * Offsets of a well and phase that has none: 0 at every index.
 */
class ZeroList extends AbstractList<Double>
{
	@Override
	public Double get(int index)
	{
		return 0.0;
	}

	@Override
	public int size()
	{
		// The largest int size, so any index a caller asks for is in range.
		return Integer.MAX_VALUE;
	}
}
