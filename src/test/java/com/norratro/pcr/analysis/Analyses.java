package com.norratro.pcr.analysis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.fail;

import java.util.function.Consumer;

import com.norratro.pcr.PCR;
import com.norratro.pcr.project.Project;

/**
 * Test helper: makes an analysis for a project as the program does (a registered analysis
 * factory, shown as applicable to the experiment, gives settings that make it for the
 * experiment, and it joins the project's analyses), and waits for its task to bring it up to
 * date.
 */
public final class Analyses
{
	private Analyses()
	{
	}

	/** The analysis from the registered factory whose settings are of the given class, run to its end */
	public static <A extends Analysis> A run(Project project, Class<? extends AnalysisSettings> settingsClass)
			throws Exception
	{
		return run(project, settingsClass, settings -> {});
	}

	/** As {@link #run(Project, Class)}, with settings set as a user sets them */
	@SuppressWarnings("unchecked")
	public static <A extends Analysis, S extends AnalysisSettings> A run(Project project, Class<S> settingsClass,
			Consumer<S> user) throws Exception
	{
		for (AnalysisSettingsFactory factory : PCR.registeredAnalyses())
		{
			AnalysisSettings settings = factory.get();
			if (settings.getClass() == settingsClass)
			{
				// the chooser shows it as applicable to the experiment
				assertNotEquals(AnalysisCompatibility.INCOMPATIBLE, factory.getAnalysisCompatibility(project.experiment().get()));
				user.accept((S) settings);
				Analysis analysis = settings.makeAnalysis(project.experiment().get());
				project.analyses().get().add(analysis);
				long end = System.currentTimeMillis() + 60000;
				// a run cut short by a change may end in ERROR before its rerun starts
				while (System.currentTimeMillis() < end && analysis.state().get() != AnalysisState.UP_TO_DATE)
					Thread.sleep(50);
				assertEquals(AnalysisState.UP_TO_DATE, analysis.state().get(), "state; problems " + analysis.problems().get());
				return (A) analysis;
			}
		}
		fail("No registered analysis with settings " + settingsClass);
		return null;
	}
}
