/*
 * Runs an automatic endpoint analysis, builds its views on the Swing thread, switches the graph to
 * threshold mode, and checks that the analysis settings no longer use the default thresholds.
 */
package com.norratro.pcr.view.analysis.endpointauto;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointAnalysisAuto;
import com.norratro.pcr.analysis.endpointauto.impl.EndpointAnalysisSettingsAuto;
import com.norratro.pcr.driver.impl.real.SimulatedRun;

class EndpointAnalysisViewsAutoTest
{
	/** As the graph's threshold button does: the settings show the Thresholds card and stop using the defaults */
	@Test
	void thresholdModeTurnsDefaultThresholdsOff() throws Exception
	{
		EndpointAnalysisAuto analysis = Analyses.run(SimulatedRun.genotypingProject(), EndpointAnalysisSettingsAuto.class);
		// Right after the analysis runs, the defaults are still in use.
		assertTrue(analysis.endpointSettings().get().useDefaultThresholds().get());
		// The views are Swing components, so they are built and changed on the event thread;
		// invokeAndWait makes the check below wait until that is done.
		SwingUtilities.invokeAndWait(() -> {
			EndpointAnalysisViewsAuto views = new EndpointAnalysisViewsAuto(ReferenceDefault.create(Props.create("analysis", analysis)));
			views.getGraphReference().settings().get().active().set("threshold");
		});
		// The graph setting reached the analysis settings that the views were built on.
		assertFalse(analysis.endpointSettings().get().useDefaultThresholds().get());
	}
}
