package com.norratro.pcr.driver.fusion;

import com.norratro.pcr.experiment.WellStructureChange;

/**
 * An implementation of {@link WellStructureChange} which is configured just by
 * setting fields.
 * 
 */
class WellStructureChangeDefault implements WellStructureChange
{
	private int oldWellCount;
	private int newWellCount;
	/**
	 * Must have at least oldWellCount entries, each below newWellCount. The array is kept as
	 * given, not copied.
	 */
	private int[] oldIndexToNewIndex;

	/**
	 * New well structure change
	 * 
	 * @param oldWellCount The size of the old well structure
	 * @param newWellCount The size of the new well structure
	 * @param oldIndexToNewIndex An array where each element corresponds to a well index in the old
	 *            structure, and stores the corresponding index of the well in the new structure.
	 */
	public WellStructureChangeDefault(int oldWellCount, int newWellCount, int[] oldIndexToNewIndex)
	{
		this.oldWellCount = oldWellCount;
		this.newWellCount = newWellCount;
		this.oldIndexToNewIndex = oldIndexToNewIndex;
	}

	@Override
	public int oldWellCount()
	{
		return oldWellCount;
	}
	
	@Override
	public int newWellCount()
	{
		return newWellCount;
	}

	@Override
	public int newWellIndex(int oldIndex)
	{
		// No bounds check is made, so an out-of-range oldIndex throws
		// ArrayIndexOutOfBoundsException.
		return oldIndexToNewIndex[oldIndex];
	}
	
	
}
