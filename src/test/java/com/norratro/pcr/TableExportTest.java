package com.norratro.pcr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A table exported by its export button (PCR.exportButtonFor) to CSV, localized CSV and PDF,
 * choosing the file type and name in the button's file chooser as a user does. Needs a display.
 */
class TableExportTest
{
	private static JFileChooser chooserIn(Component c)
	{
		if (c instanceof JFileChooser)
			return (JFileChooser) c;
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
			{
				JFileChooser found = chooserIn(child);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Presses the button, and in its file chooser saves as the given file type and file */
	static void export(PCR.ExportButton button, String fileType, File file) throws Exception
	{
		Thread user = new Thread(() -> {
			try
			{
				while (true)
				{
					Thread.sleep(100);
					for (Window w : Window.getWindows())
					{
						JFileChooser chooser = w.isShowing() ? chooserIn(w) : null;
						if (chooser != null)
						{
							SwingUtilities.invokeAndWait(() -> {
								for (FileFilter f : chooser.getChoosableFileFilters())
									if (f.getDescription().equals(fileType))
										chooser.setFileFilter(f);
								chooser.setSelectedFile(file);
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
		SwingUtilities.invokeAndWait(button::doClick);
		user.join();
	}

	@Test
	void tableExportsToCsvLocalizedCsvAndPdf(@TempDir Path dir) throws Exception
	{
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "A1", 21.5 }, { "A2", null } },
				new Object[] { "Position", "Cq" });
		JTable table = new JTable(model);
		PCR.setSystemLocale(Locale.GERMANY);
		PCR.settings().setEnableLocalisedCSVTableExport(true);
		PCR.ExportButton button = PCR.exportButtonFor(table, dir.toFile());

		File csv = new File(dir.toFile(), "table.csv");
		export(button, "Comma separated values", csv);
		assertEquals(List.of("Position,Cq", "A1,21.5", "A2,"), Files.readAllLines(csv.toPath()));

		File localized = new File(dir.toFile(), "table-de.csv");
		export(button, "Localized .csv for locale de_DE", localized);
		assertEquals(List.of("Position;Cq", "A1;21,5", "A2;"), Files.readAllLines(localized.toPath()));

		File pdf = new File(dir.toFile(), "table.pdf");
		export(button, "PDF document", pdf);
		try (PDDocument doc = PDDocument.load(pdf))
		{
			assertTrue(doc.getNumberOfPages() >= 1);
		}
	}
}
