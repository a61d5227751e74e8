/*
 * A two-level hierarchy that splits a flat position into mounts of mountSize wells. Local indices
 * give the well within its mount; global ones keep the flat position as the well. Example:
 * mountSize 8 and position 19 give local well 3, mount 2 and global well 19, mount 2. A mountSize
 * of 0 makes both methods throw ArithmeticException.
 */
package com.norratro.pattern;

import java.util.Map;
import java.util.TreeMap;

public class WellHierarchyDefault implements WellHierarchy
{
    private int mountSize;
    public WellHierarchyDefault(int mountSize)
    {
        this.mountSize = mountSize;
    }

    @Override
    public int nLevelsInHierarchy()
    {
        return 2;
    }

    @Override
    public Map<WellHierarchyLevel, Integer> localIndices(int position)
    {
        Map<WellHierarchyLevel, Integer> map = new TreeMap<WellHierarchyLevel, Integer>();
        map.put(WellHierarchyLevel.WELL, position % mountSize);
        map.put(WellHierarchyLevel.MOUNT, position / mountSize);
        return map;
    }

    @Override
    public Map<WellHierarchyLevel, Integer> globalIndices(int position)
    {
        Map<WellHierarchyLevel, Integer> map = new TreeMap<WellHierarchyLevel, Integer>();
        map.put(WellHierarchyLevel.WELL, position);
        map.put(WellHierarchyLevel.MOUNT, position / mountSize);
        return map;
    }
}
