/*
 * Forces quantitative analysis settings to use a fixed adaptive deconvolution background cycle,
 * changing the given object in place and returning it.
 */
package com.norratro.pcr.analysis.quantification.impl;

import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.analysis.AnalysisSettingsAdjuster;

public class QAnalysisSettingsAdjuster implements AnalysisSettingsAdjuster {

	public static final QAnalysisSettingsAdjuster instance =
		new QAnalysisSettingsAdjuster();

	@Override
	public AnalysisSettings adjustSettings(AnalysisSettings settings) {

		// Any other settings type, including null, is returned unchanged.
		if (settings instanceof QAnalysisSettings) {
			
			System.out.println("Fixed AD bg cycle.");
			((QAnalysisSettings<?>) settings).fixedAdaptiveDeconvolutionBackgroundCycle().set(true);
		}

		return settings;
	}
	
	
}
