/*
 * Runs a model amplification analysis on the simulated amplification project, builds its
 * QAnalysisViews with the model's dye settings view sources, and counts the points of the settings
 * graph. The global setting that allows editing analysis settings is turned on for the build and
 * restored afterwards.
 */
package com.norratro.pcr.view.analysis.modelamp;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.cq.modelamp.impl.ModelAmpDyeResult;
import com.norratro.pcr.analysis.cq.modelamp.impl.ModelAmpDyeSettings;
import com.norratro.pcr.analysis.quantification.modelamp.impl.ModelAmpQAnalysis;
import com.norratro.pcr.analysis.quantification.modelamp.impl.ModelAmpQSettings;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.view.analysis.quantification.Messages;
import com.norratro.pcr.view.analysis.quantification.QAnalysisViews;

/**
 * The settings pane of a finished model amplification analysis, built as
 * {@link ModelAmpQAnalysisViewFactory} builds it
 */
class ModelAmpQAnalysisViewFactoryTest
{
	@Test
	void settingsPaneShowsTheParametersOfTheAnalysedTargets() throws Exception
	{
		// The analysis has finished when it is returned, so its results can be shown.
		ModelAmpQAnalysis analysis = Analyses.run(SimulatedRun.amplificationProject(), ModelAmpQSettings.class);
		// The global value is saved so that the finally block can put it back, leaving other tests
		// unaffected.
		boolean editable = PCR.settings().canEditAnalysisSettings();
		PCR.settings().setCanEditAnalysisSettings(true);
		try
		{
			// Views are built on the event thread; a failed assertion inside comes back out of
			// invokeAndWait as an exception and fails the test.
			SwingUtilities.invokeAndWait(() -> {
				// Built with the two model dye settings sources, as the model amplification
				// factory builds them.
				QAnalysisViews<ModelAmpQSettings, ModelAmpDyeSettings, ModelAmpDyeResult, ModelAmpQAnalysis> views =
					new QAnalysisViews<ModelAmpQSettings, ModelAmpDyeSettings, ModelAmpDyeResult, ModelAmpQAnalysis>(
						ModelAmpQSettings.class, ModelAmpDyeSettings.class, ModelAmpDyeResult.class,
						ModelAmpQAnalysis.class, ReferenceDefault.create(Props.create("analysis", analysis)),
						ModelAmpDyeSettingsViewFactory.source(), ModelAmpDyeSettingsViewFactoryQPI.source());
				// one point per well of the FAM target
				assertEquals(32, views.getLeftGraphView(Messages.getString("QAnalysisViews.settings"))
					.getDataSource().value().get().size());
			});
		}
		finally
		{
			// Runs even if building or the check fails.
			PCR.settings().setCanEditAnalysisSettings(editable);
		}
	}
}
