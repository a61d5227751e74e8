/*
 * Settings bean with no properties of its own whose only job is acting as the factory:
 * makeAnalysis creates a SpectraAnalysis for the given experiment, passes itself in as its
 * settings and gives it a fixed name.
 */
package com.norratro.pcr.analysis.spectra.impl;

import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.AnalysisSettings;
import com.norratro.pcr.experiment.Experiment;

import org.tornetro.bean.impl.BeanDefault;

public class SpectraAnalysisSettings extends BeanDefault implements AnalysisSettings {

	/**
	 * @see org.tornetro.bean.Bean
	 */
	public SpectraAnalysisSettings() {
		super();
	}

	/**
	 * @see com.norratro.pcr.analysis.AnalysisSettings#makeAnalysis(com.norratro.pcr.experiment.Experiment)
	 */
	@Override
	public Analysis makeAnalysis(Experiment experiment) {
		return new SpectraAnalysis(experiment, this, "Spectra View");
	}

}
