/*
 * Quantification analysis built on fit-point dye settings and results, binding the generic
 * QAnalysis to those three concrete types.
 */
package com.norratro.pcr.analysis.quantification.fp.impl;

import com.norratro.pcr.analysis.cq.fp.impl.FPDyeResult;
import com.norratro.pcr.analysis.cq.fp.impl.FPDyeSettings;
import com.norratro.pcr.analysis.quantification.impl.QAnalysis;
import com.norratro.pcr.experiment.Experiment;

import org.tornetro.io.Using;

/**
 * Fit point-based quantification analysis
 */
public class FPQAnalysis extends 
QAnalysis<FPQSettings, FPDyeSettings, FPDyeResult> {

	@Using({"experiment", "settings", "name"})
	public FPQAnalysis(final Experiment experiment,
			final FPQSettings settings, final String name) {
		// Class tokens are passed because the generic type arguments are not available to the
		// superclass at run time.
		super(FPQSettings.class, FPDyeSettings.class, FPDyeResult.class, 
				experiment, settings, name);
	}
	
}
