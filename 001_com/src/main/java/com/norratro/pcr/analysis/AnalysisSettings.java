package com.norratro.pcr.analysis;

import com.norratro.pcr.experiment.Experiment;

import org.tornetro.bean.Bean;

/**
 * Bean for storing properties of an {@link Analysis}, and allowing
 * construction of the {@link Analysis}.
 * <p>
 * In order to work, AnalysisSettings also implements {@link Bean}.
 */
public interface AnalysisSettings extends Bean {

	/**
	 * Make an {@link Analysis} of this type, and for the specified
	 * {@link Experiment}.
	 * @param expt
	 * @return
	 */
	Analysis makeAnalysis(Experiment expt);
	
}
