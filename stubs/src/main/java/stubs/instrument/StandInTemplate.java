/*
 * Stand-in for the template a user of the PCR instrument receives: writes stubs/instrument-run.ptf,
 * a 40-cycle phase acquiring at 60 °C and a melt from 65 to 95 °C, a sample and a FAM target in
 * each well and a quantification analysis, with the program's own template saver. It is no part of
 * the program.
 */
package stubs.instrument;

import com.norratro.pcr.PCR;
import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQSettings;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.project.Project;

import java.io.File;
import java.util.List;

import org.tornetro.io.filetypes.FileSaver;

/**
 * Writes the template that the program's New offers (after Add) for runs on the stand-in
 */
public final class StandInTemplate
{
	private StandInTemplate()
	{
	}

	/** @param args the file to write, by default stubs/instrument-run.ptf */
	public static void main(String[] args) throws Exception
	{
		File file = new File(args.length > 0 ? args[0] : "stubs/instrument-run.ptf");
		Project project = SimulatedRun.project(List.of(SimulatedRun.cycling(40), SimulatedRun.melt(65, 95)),
				(well, dye, x) -> 1, (well, dye, x) -> 1);
		Analyses.run(project, FPQSettings.class);
		PCR.settings().setCanSaveProjectAsPTF(true);
		for (FileSaver<Project> saver : PCR.fileSavers())
			if (saver.getFileType().accept(file))
				saver.save(project, file);
		System.exit(0);
	}
}
