package com.norratro.pcr.device.run;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Execution state of a run.
 * 
 */
public enum RunState
{
    /**
     * The run is organized but has not yet been executed
     */
    BEFORE_EXECUTION,
    /**
     * The run is being executed
     */
    DURING_EXECUTION,
    /**
     * The run has been executed
     */
    AFTER_EXECUTION;
    
    /**
     * Display names are loaded once per enum constant; toString returns whatever is loaded, which
     * is null for a state that has no name.
     */
    private static EnumMap<RunState, String> NAMES =
            EnumNaming.loadNames(RunState.class, RunState.values());
    
    /**
     * Gives the display name rather than the constant name, so callers must not parse this back
     * into a state.
     */
    public String toString()
    {
        return NAMES.get(this);
    }
}
