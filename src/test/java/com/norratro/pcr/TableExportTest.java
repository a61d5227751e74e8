/*
 * Drives a table's export button as a user would. A helper thread waits for a showing file
 * chooser, picks a file filter by its description, sets the file and approves it, while the click
 * runs on the event thread. The first test checks plain CSV, German localized CSV and PDF output.
 * The second saves the Samples page wells table with TableExportSaver and reads it back with
 * SampleReader.
 */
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

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.io.tables.TableExportSaver;
import org.tornetro.properties.path.impl.PathPropBuilder;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;

import com.norratro.pattern.Layout;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.view.wells.SampleDataDefaultViewFactory;
import com.norratro.pcr.view.wells.SampleReader;
import com.norratro.pcr.wells.Sample;
import com.norratro.pcr.wells.SampleDataDefault;
import com.norratro.pcr.wells.TAControl;
import com.norratro.pcr.wells.Well;

/**
 * A table exported by its export button (PCR.exportButtonFor) to CSV, localized CSV and PDF,
 * choosing the file type and name in the button's file chooser as a user does. Needs a display.
 */
public class TableExportTest
{
	/**
	 * Depth-first search of a component tree for the first JFileChooser; returns null when the
	 * tree holds none.
	 */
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
	public static void export(AbstractButton button, String fileType, File file) throws Exception
	{
		// The chooser opens from inside the click, so the click can't return until the chooser is
		// answered; this second thread answers it.
		Thread user = new Thread(() -> {
			try
			{
				while (true)
				{
					Thread.sleep(100);
					for (Window w : Window.getWindows())
					{
						// Only showing windows are searched, so a chooser dialog left from an
						// earlier export is skipped.
						JFileChooser chooser = w.isShowing() ? chooserIn(w) : null;
						if (chooser != null)
						{
							SwingUtilities.invokeAndWait(() -> {
								// The filter is chosen by its description; if none matches, the
								// chooser keeps its current filter.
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
				// Wrapping the exception ends this thread, so the join below still returns.
				throw new RuntimeException(e);
			}
		});
		user.start();
		// Runs the click on the event thread and waits until the chooser has been answered and the
		// export has finished.
		SwingUtilities.invokeAndWait(button::doClick);
		// Waits for the answering thread, so the file is checked only after it has been approved.
		user.join();
	}

	@Test
	void tableExportsToCsvLocalizedCsvAndPdf(@TempDir Path dir) throws Exception
	{
		DefaultTableModel model = new DefaultTableModel(new Object[][] { { "A1", 21.5 }, { "A2", null } },
				new Object[] { "Position", "Cq" });
		JTable table = new JTable(model);
		// German locale with localized export enabled; the localized filter used below is named
		// for de_DE.
		PCR.setSystemLocale(Locale.GERMANY);
		PCR.settings().setEnableLocalisedCSVTableExport(true);
		PCR.ExportButton button = PCR.exportButtonFor(table, dir.toFile());

		File csv = new File(dir.toFile(), "table.csv");
		export(button, "Comma separated values", csv);
		// A null Cq is written as an empty field: "A2,".
		assertEquals(List.of("Position,Cq", "A1,21.5", "A2,"), Files.readAllLines(csv.toPath()));

		File localized = new File(dir.toFile(), "table-de.csv");
		export(button, "Localized .csv for locale de_DE", localized);
		// The localized file uses ';' between fields and ',' as the decimal mark, so 21.5 becomes
		// "21,5".
		assertEquals(List.of("Position;Cq", "A1;21,5", "A2;"), Files.readAllLines(localized.toPath()));

		File pdf = new File(dir.toFile(), "table.pdf");
		export(button, "PDF document", pdf);
		// The PDF is checked only for loading and having at least one page.
		try (PDDocument doc = PDDocument.load(pdf))
		{
			assertTrue(doc.getNumberOfPages() >= 1);
		}
	}

	/** The Samples page's wells table saved as CSV is read back by the page's own CSV reader */
	@Test
	void sampleCsvExportOpensAgain(@TempDir Path dir) throws Exception
	{
		Project project = SimulatedRun.amplificationProject();
		SampleDataDefault data = (SampleDataDefault) project.experiment().get().sampleData().get();
		ReferenceDefault<SampleDataDefault> ref = ReferenceDefault.create(Props.create("data", data));
		ReferenceDefault<Layout> layout = ReferenceDefault.create(Props.create("layout", SimulatedRun.run(project).layout().get()));
		File csv = new File(dir.toFile(), "samples.csv");
		// The table is built and saved on the event thread; failures are wrapped so that
		// invokeAndWait reports them to the test.
		SwingUtilities.invokeAndWait(() -> {
			JTable table = SampleDataDefaultViewFactory.makeWellTable(layout, Props.create("n", 32),
					PathPropBuilder.listFromRef(Well.class, ref).toRef(SampleDataDefault.toWells),
					Props.editableSet(Integer.class, "selection"),
					PathPropBuilder.listFromRef(Dye.class, ref).to(SampleDataDefault.toDyes),
					PathPropBuilder.listFromRef(Sample.class, ref).to(SampleDataDefault.toSamples)).getComponent();
			try
			{
				new TableExportSaver<Object>(table, Props.create("separator", ','), name -> true, FileTypes.csv(), Sample.exporter(), TAControl.EXPORTER)
						.save(null, csv);
			}
			catch (Exception e)
			{
				throw new RuntimeException(e);
			}
		});
		// The CSV is read back with the page's own reader, using the same layout and the same dye
		// list.
		SampleDataDefault read = new SampleReader(layout, ref, null,
				PathPropBuilder.listFromRef(Dye.class, ref).to(SampleDataDefault.toDyes)).load(csv);
		// Index 5 is the sixth well, whose sample is expected to be named "Sample 6" after the
		// round trip.
		assertEquals("Sample 6", read.wells().get().get(5).sample().get().name().get());
		assertEquals(data.targets().get().get(0).name().get(),
				read.wells().get().get(5).targets().get().keySet().iterator().next().name().get());
	}
}
