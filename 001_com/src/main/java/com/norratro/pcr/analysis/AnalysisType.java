package com.norratro.pcr.analysis;

/**
 * The kind of analysis provided by an {@link AnalysisSettingsFactory}.
 */
public enum AnalysisType {
	/**
	 * The kind reported through AnalysisSettingsFactory.type(). MANUAL is the default when a
	 * constructor omits it.
	 */
	AUTOMATIC,
	MANUAL,
	DEPRECATED;
}
