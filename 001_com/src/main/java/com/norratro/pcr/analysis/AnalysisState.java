package com.norratro.pcr.analysis;

/**
 * The possible states of an {@link Analysis}, namely whether it
 * is waiting for data, needs configuration, has an error, is processing,
 * or is up to date.
 */
public enum AnalysisState {
	
	/**
	 * The lifecycle states reported by Analysis.state().
	 */
	WAITING_FOR_DATA, NEEDS_CONFIGURATION, ERROR, PROCESSING, UP_TO_DATE;
	
}
