package com.norratro.pcr.analysis;

/**
 * Indicates whether some {@link AnalysisSettingsFactory} is compatible
 * with a particular {@link Experiment}
 */
public enum AnalysisCompatibility {
	
	/**
	 * UNKNOWN is returned by the default factory when no predictor is set, so callers can tell
	 * "not checked" apart from IN_DOUBT.
	 */
	COMPATIBLE, INCOMPATIBLE, IN_DOUBT, UNKNOWN;
	
}
