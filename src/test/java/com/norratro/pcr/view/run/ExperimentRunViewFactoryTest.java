package com.norratro.pcr.view.run;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;

import com.norratro.pcr.PCR;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.project.Project;

/**
 * The Data page's dye channel export, chosen and saved as a user does. Needs a display.
 */
class ExperimentRunViewFactoryTest
{
	private static <T> T find(Component c, Class<T> type, String text)
	{
		if (type.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
			{
				T found = find(child, type, text);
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
		PCR.settings().setCanExportDyeChannels(true);
		Thread user = new Thread(() -> {
			try
			{
				while (true)
				{
					Thread.sleep(100);
					for (Window w : Window.getWindows())
					{
						JFileChooser chooser = w.isShowing() ? find(w, JFileChooser.class, null) : null;
						if (chooser != null)
						{
							SwingUtilities.invokeAndWait(() -> {
								chooser.setSelectedFile(csv);
								chooser.approveSelection();
							});
							return;
						}
					}
				}
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		user.start();
		SwingUtilities.invokeAndWait(() -> find(ExperimentRunViewFactory.makeView(
				ReferenceDefault.create(Props.create("experiment", project.experiment().get()))).getComponent(),
				AbstractButton.class, Messages.getString("ExperimentRunViewFactory.export_dye_channels")).doClick());
		user.join();
		// well 0's 10 cycles, none given to another well
		assertEquals(10, Files.readAllLines(csv.toPath()).stream().filter(l -> l.startsWith("FAM\tCYCLE\t0\t")).count());
		assertEquals(0, Files.readAllLines(csv.toPath()).stream().filter(l -> l.startsWith("FAM\tCYCLE\t32\t")).count());
	}
}
