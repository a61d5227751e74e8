package com.norratro.pcr.analysis;

/**
 * Class which adjusts some {@link AnalysisSettings} that are given to create
 * an {@link Analysis} by some {@link AnalysisSettingsFactory} before the {@link Analysis}
 * is created. For example, this could alter the value of a default parameter of some
 * {@link AnalysisSettings}.
 * <p>
 * This is useful when the {@link AnalysisSettings} class does not allow for constructor
 * arguments and the analysis needs to have a slight modification made to it before creation,
 * but otherwise remains identical.
 */
public interface AnalysisSettingsAdjuster {

	/**
	 * May return either the given instance or a different one; the caller uses whatever is
	 * returned.
	 */
	public AnalysisSettings adjustSettings(AnalysisSettings settings);
	
}
