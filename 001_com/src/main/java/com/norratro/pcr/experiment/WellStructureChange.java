package com.norratro.pcr.experiment;

import org.tornetro.properties.change.Immutable;

/**
 * Defines information about a change to the well structure
 * 
 */
public interface WellStructureChange extends Immutable
{

    /**
     * @param index
     * @return the new well index for the old well index at index. 
     */
    public int newWellIndex(int index);

    /**
     * @return the new number of wells
     */
    public int newWellCount();

    /**
     * @return the old number of wells
     */
    public int oldWellCount();

}
