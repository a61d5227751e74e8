/*
 * Settings for fit-point quantification that create the matching FPQAnalysis and supply default
 * per-target dye settings.
 */
package com.norratro.pcr.analysis.quantification.fp.impl;

import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.cq.fp.impl.FPDyeSettings;
import com.norratro.pcr.analysis.quantification.impl.QAnalysisSettings;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;

import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

public class FPQSettings extends QAnalysisSettings<FPDyeSettings> {
	
	public FPQSettings() {
		super(FPDyeSettings.class, 
			ImmutableIcon.fromImage(PCRIcons.getImage(IconFactory.IconSize.MEDIUM, "analysis", "fitpoints")));
	}

	@Override
	public Analysis makeAnalysis(Experiment experiment) {
		// The analysis name comes from the localized bundle, so a missing key yields the bracketed
		// key text.
		return new FPQAnalysis(experiment, this, Messages.getString("FPQSettings.name"));
	}

	@Override
	public Source<FPDyeSettings> targetSettingsSource() {
		// Each call to get builds a fresh FPDyeSettings, so targets never share one settings
		// object.
		return new Source<FPDyeSettings>() {
			@Override
			public FPDyeSettings get() throws NoInstanceAvailableException {
				FPDyeSettings result = new FPDyeSettings();
				// This default is the only difference from a plain FPDyeSettings.
				result.useLastPositiveGoingIntercept().set(true);
				return result;
			}
		};
	}
}
