package com.norratro.pattern;

import java.util.Map;

public interface WellHierarchy
{
    /**
     * Levels an index can be split into.
     */
    public enum WellHierarchyLevel
    {
        WELL, //// lowest hierarchy level -- basically always a well but can vary
        MOUNT, //// highest hierarchy level -- basically always a mount but can vary
        RUN, //// an experimental run which may contain multiple devices/observations
        DEVICE;
    }

    public int nLevelsInHierarchy();
    /**
     * Level indices relative to the enclosing level.
     */
    public Map<WellHierarchyLevel, Integer> localIndices(int position);
    /**
     * Level indices counted over the whole pattern.
     */
    public Map<WellHierarchyLevel, Integer> globalIndices(int position);
}
