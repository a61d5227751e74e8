package com.norratro.real32driver;

import com.norratro.pcr.PCR;
import com.norratro.pcr.device.run.Run;
import com.norratro.pcr.device.run.RunState;
import com.norratro.pcr.driver.impl.real.Real32Driver;
import com.norratro.pcr.driver.impl.real.Real32Run;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.project.ProjectFilter;

import org.tornetro.collection.CList;

public class Real32InstrumentTypeProjectFilter implements ProjectFilter
{

	@Override
	public String objectToProject(Project project)
	{
		// Check if the incoming project has the correct type of (or compatible) instrument
		Run r32Run = null;

		// The instrument-type checks run only when the driver requires a particular type.
		if (Real32Driver.requiredInstrumentType() != null)
		{
			r32Run = ((Experiment)project.experiment().get()).run().get();
			if (!r32runs(r32Run))
			{
				return "Could not load file - data is from the wrong instrument type.";
			}

			// Runs that have started must come from an instrument with an acceptable serial type
			String serialNum = r32Run.id().get();
			// Runs not yet started carry no serial from an instrument, so only runs past that
			// state have their serial checked.
			if ((r32Run.state().get() != RunState.BEFORE_EXECUTION) && !Real32Driver.isSerialTypeAcceptable(serialNum))
				return "Could not load file - data is from the wrong instrument model/version.";
		}

		// Unless incomplete files may be loaded, require a completed run (templates excepted)
		if (!PCR.settings().canLoadIncompletePPF())
		{
			Run run = ((Experiment)project.experiment().get()).run().get();
			RunState state = run.state().get();

			// Templates can be loaded whatever their run state.
			if ((!project.isTemplate().get()) && (state != RunState.AFTER_EXECUTION))
			{
				return "Could not load file, data is not from a complete run.";
			}
		}

		// The IMI check comes before the update, so a mismatch is rejected instead of being
		// overwritten.
		if (Real32Driver.checkIMIOnLoad())
		{
			Long requiredIMI = Real32Driver.requiredIMI();
			if ((requiredIMI != null) && (!requiredIMI.equals(project.imi().get())))
			{
				return "Could not load file, data is from the wrong instrument model";
			}
		}

		if (Real32Driver.updateIMIOnLoad())
		{
			Long requiredIMI = Real32Driver.requiredIMI();
			if (requiredIMI != null)
			{
				// Loading rewrites the project's IMI to the required one, changing the project
				// that was loaded.
				project.imi().set(requiredIMI);
			}
		}

		// Null means the project may be loaded; any other value is the message explaining the
		// rejection.
		return null;
	}

	@Override
	public boolean useIndex()
	{
		return true;
	}

	/**
	 * Will check if it is an R32 run, or a non-empty set of sub runs that are all R32 runs
	 * 
	 * @param run
	 */
	private boolean r32runs(Run run)
	{
		if (run instanceof Real32Run)
		{
			return true;
		}
		if (run.subRuns() != null)
		{
			CList<Run> subRuns = run.subRuns().get();
			if (subRuns != null)
			{
				// An empty set of sub-runs counts as not a Real32 run.
				if (subRuns.isEmpty())
				{
					return false;
				}
				boolean allR32 = true;
				for (Run subRun : subRuns)
				{
					allR32 &= subRun instanceof Real32Run;
				}
				return allR32;
			}
		}
		return false;
	}

}
