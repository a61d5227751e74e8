/*
 * Runs a fit-point analysis on the simulated amplification project, builds its QAnalysisViews on
 * the Swing thread with the fit-point dye settings source, and checks that the amplification graph
 * holds one curve for each of the 32 wells.
 */
package com.norratro.pcr.view.analysis.quantification;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.cq.fp.impl.FPDyeResult;
import com.norratro.pcr.analysis.cq.fp.impl.FPDyeSettings;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQAnalysis;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQSettings;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.view.analysis.fp.FPDyeSettingsViewFactory;

/**
 * The views of a finished fit-point analysis, as {@link com.norratro.pcr.view.analysis.fp.FPQAnalysisViewFactory}
 * builds them
 */
class QAnalysisViewsTest
{
	@Test
	void amplificationGraphShowsTheCurvesOfTheAnalysedDyes() throws Exception
	{
		// The analysis has results when it is returned, so the graph has data as soon as the views
		// are built.
		FPQAnalysis analysis = Analyses.run(SimulatedRun.amplificationProject(), FPQSettings.class);
		// Swing views are built on the event thread; invokeAndWait returns only once the lambda,
		// and its assertion, has run there.
		SwingUtilities.invokeAndWait(() -> {
			// The four classes fix the settings, dye settings, dye result and analysis types, and
			// the reference gives the views the analysis they show.
			QAnalysisViews<FPQSettings, FPDyeSettings, FPDyeResult, FPQAnalysis> views =
				new QAnalysisViews<FPQSettings, FPDyeSettings, FPDyeResult, FPQAnalysis>(
					FPQSettings.class, FPDyeSettings.class, FPDyeResult.class, FPQAnalysis.class,
					ReferenceDefault.create(Props.create("analysis", analysis)), FPDyeSettingsViewFactory.source());
			// one curve per well of the FAM target
			assertEquals(32, views.getRightGraphView(QAnalysisViews.AMPLIFICATION_STRING)
				.getDataSource().value().get().size());
		});
	}
}
