package com.norratro.pcr.project.report;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.SwingUtilities;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.reference.impl.ReferenceDefault;
import org.tornetro.system.Props;

import com.norratro.pcr.analysis.Analyses;
import com.norratro.pcr.analysis.quantification.fp.impl.FPQSettings;
import com.norratro.pcr.driver.impl.real.SimulatedRun;
import com.norratro.pcr.experiment.Experiment;
import com.norratro.pcr.project.Project;
import com.norratro.pcr.view.experiment.ExperimentProfileViewFactory;

/**
 * The project report, as the project summary's export button writes it: as PDF (SVG pages
 * transcoded and merged with PDFBox) and as LaTeX with its figures. Needs a display.
 */
class ReportTest
{
	@Test
	@Timeout(300)
	void reportExportsToPdfAndLaTeX(@TempDir Path dir) throws Exception
	{
		Project project = SimulatedRun.amplificationProject();
		project.name().set("Report run");
		Analyses.run(project, FPQSettings.class);
		// The project's window builds the profile views, which register the profile's report views
		SwingUtilities.invokeAndWait(() -> ExperimentProfileViewFactory
				.makeView(ReferenceDefault.create(Props.editable(Experiment.class, "experiment", project.experiment().get()))));
		// Include every item that the report settings list (the analysis results among them)
		for (ReportSettings.IdAndSettings item : project.reportSettings().get().otherIncludedItems().get())
			item.settings.get().includeInReport().set(true);

		File pdf = new File(dir.toFile(), "report.pdf");
		// The PDF is written before it is opened on the desktop. Only the "Failed to show URI"
		// error is accepted.
		try
		{
			new ReportSaver().save(project, pdf);
		}
		catch (IOException e)
		{
			// Written, then opened on the desktop, which has no PDF viewer here
			assertTrue(e.getMessage().startsWith("Failed to show URI"), e.getMessage());
		}
		// The PDF must exist whether or not save threw.
		try (PDDocument doc = PDDocument.load(pdf))
		{
			// At least two pages: one page alone does not pass.
			assertTrue(doc.getNumberOfPages() >= 2, "pages " + doc.getNumberOfPages());
			String text = new PDFTextStripper().getText(doc);
			assertTrue(text.contains("Report run") && text.contains("Sample 1"), text);
		}

		File tex = new File(dir.toFile(), "report.tex");
		new ReportSaverLaTeX(false).save(project, tex);
		String latex = Files.readString(tex.toPath());
		assertTrue(latex.contains("\\title{Report run}"));
		// A table may come out as tabular or longtable.
		assertTrue(latex.contains("\\begin{tabular}") || latex.contains("\\begin{longtable}"), latex);
		// Trimmed, so a trailing newline does not fail the check.
		assertTrue(latex.trim().endsWith("\\end{document}"));
	}

	@Test
	@Timeout(300)
	void latexReportEscapesSpecialCharactersOfTheProjectName(@TempDir Path dir) throws Exception
	{
		Project project = SimulatedRun.amplificationProject();
		project.name().set("Run_1 50%");
		// Only the title page, so no view needs registering
		for (ReportSettings.IdAndSettings item : project.reportSettings().get().otherIncludedItems().get())
			item.settings.get().includeInReport().set(false);
		File tex = new File(dir.toFile(), "report.tex");
		new ReportSaverLaTeX(false).save(project, tex);
		// In LaTeX, _ and % must become \_ and \%, since % would otherwise start a comment.
		assertTrue(Files.readString(tex.toPath()).contains("\\title{Run\\_1 50\\%}"));
	}
}
