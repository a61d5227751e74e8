package com.norratro.communications.view;

import java.util.EnumMap;

import org.tornetro.util.EnumNaming;

/**
 * Result of waiting on a file write; toString gives display names loaded through EnumNaming rather
 * than the constant names.
 */
public enum FileWritingResult {
    /**
     * Did not complete file writing in required time
     */
    TIMEOUT,

    /**
     * Comms dropped while writing file
     */
    COMMS_CLOSED,

    /**
     * Failure to write the file
     */
    FAILURE,

    /**
     * We interrupted our waiting for file writing
     */
    INTERRUPTED,

    /**
     * Success
     */
    SUCCESS;

    /**
     * Names are looked up by constant, so each constant needs a name entry or toString returns
     * null.
     */
    private static EnumMap<FileWritingResult, String> NAMES =
            EnumNaming.loadNames(FileWritingResult.class, FileWritingResult.values());

    @Override
    public String toString() {
        return NAMES.get(this);
    }

}
