/*
 * Settings for ModelAmp quantification: it creates the analysis that uses it and supplies the
 * default dye settings for each target. The constructor sets the icon and switches curve
 * correction to background mode. makeAnalysis picks a display name that depends on whether
 * analysis runs by time.
 */
package com.norratro.pcr.analysis.quantification.modelamp.impl;

import com.norratro.pcr.analysis.Analysis;
import com.norratro.pcr.analysis.CurveCorrectionMode;
import com.norratro.pcr.analysis.cq.modelamp.impl.CallingLogic;
import com.norratro.pcr.analysis.cq.modelamp.impl.ModelAmpDyeSettings;
import com.norratro.pcr.analysis.quantification.impl.QAnalysis;
import com.norratro.pcr.analysis.quantification.impl.QAnalysisSettings;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.icons.PCRIcons;

import org.tornetro.ui.IconFactory;
import org.tornetro.ui.impl.ImmutableIcon;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

public class ModelAmpQSettings
        extends QAnalysisSettings<ModelAmpDyeSettings>
{

    public ModelAmpQSettings()
    {
        super(ModelAmpDyeSettings.class, ImmutableIcon.fromImage(PCRIcons.getImage(
                IconFactory.IconSize.MEDIUM, "analysis", "modelamp")));

        // Overrides the inherited curve correction default so new settings start in background
        // mode.
        curveCorrectionMode().set(CurveCorrectionMode.BACKGROUND);
    }

    @Override
    public Analysis makeAnalysis(Experiment experiment)
    {
        // Passes itself as the settings, so the analysis and these settings share one object. The
        // name comes from the messages bundle, under one key when QAnalysis.analyseByTime() is
        // true and another otherwise.
        return new ModelAmpQAnalysis(experiment, this,
                QAnalysis.analyseByTime() ? Messages.getString("ModelAmpQSettings.cpa_name")
                        : Messages.getString("ModelAmpQSettings.name"));
    }

    @Override
    public Source<ModelAmpDyeSettings> targetSettingsSource()
    {
        return new Source<ModelAmpDyeSettings>()
        {

            // Each call builds a fresh ModelAmpDyeSettings with these presets, so no two targets
            // share or change one instance. Efficiency limits run from 1.1 to 2.75 and the minimum
            // lead-in is 2.0.
            public ModelAmpDyeSettings get() throws NoInstanceAvailableException
            {
                ModelAmpDyeSettings settings = new ModelAmpDyeSettings();
                settings.improvedPartialDerivative().set(true);
                settings.useECAD().set(true);
                settings.callingLogic().set(CallingLogic.QPI);
                settings.useMinLeadInToInflection().set(true);
                settings.minLeadInToInflection().set(2.0);
                settings.sgFilterForAmplificationQuality().set(true);
                settings.minModelEfficiency().set(1.1);
                settings.maxModelEfficiency().set(2.75);
                return settings;
            }
        };
    }

}
