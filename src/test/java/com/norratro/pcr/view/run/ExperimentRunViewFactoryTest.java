/*
 * Builds the Data page for a simulated project with two cycling phases of five cycles, where every
 * dye value is 1 plus the well index. It finds the dye channel export button by its localized text
 * and exports it through TableExportTest.export. It then counts exported lines by their dye, phase
 * and well prefix.
 */
package com.norratro.pcr.view.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;

import com.norratro.pcr.PCR;
import com.norratro.pcr.TableExportTest;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.project.Project;

/**
 * The Data page's dye channel export, chosen and saved as a user does. Needs a display.
 */
class ExperimentRunViewFactoryTest
{
	/**
	 * Depth-first search for the first button whose text matches exactly; returns null when none
	 * is found.
	 */
	private static AbstractButton find(Component c, String text)
	{
		if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText()))
			return (AbstractButton) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
			{
				AbstractButton found = find(child, text);
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	void dyeChannelExportWritesTheRealWellOfEachPhase(@TempDir Path dir) throws Exception
	{
		// two cycling phases of 5 cycles: each well has two series
		Project project = SimulatedRun.project(List.of(SimulatedRun.cycling(5), SimulatedRun.cycling(5)),
				(well, dye, cycle) -> 1 + well, null);
		File csv = new File(dir.toFile(), "dyes.csv");
		// Dye channel export is enabled in settings before the view is built.
		PCR.settings().setCanExportDyeChannels(true);
		// A one-element array lets the lambda run on the event thread hand the button back.
		AbstractButton[] export = new AbstractButton[1];
		SwingUtilities.invokeAndWait(() -> export[0] = find(ExperimentRunViewFactory.makeView(
				ReferenceDefault.create(Props.create("experiment", project.experiment().get()))).getComponent(),
				Messages.getString("ExperimentRunViewFactory.export_dye_channels")));
		TableExportTest.export(export[0], "Comma separated values", csv);
		// well 0's 10 cycles, none given to another well
		assertEquals(10, Files.readAllLines(csv.toPath()).stream().filter(l -> l.startsWith("FAM\tCYCLE\t0\t")).count());
		// No line carries the well-32 prefix.
		assertEquals(0, Files.readAllLines(csv.toPath()).stream().filter(l -> l.startsWith("FAM\tCYCLE\t32\t")).count());
	}
}
