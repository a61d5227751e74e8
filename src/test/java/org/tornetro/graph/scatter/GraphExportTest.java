/*
 * Exports a scatter graph holding one red line, through its data source and view, to PNG, SVG and
 * PDF at 640 by 480. Each output is read back: the PNG must have that size and contain a pure red
 * pixel, the SVG must have an svg root with at least one path or line element, and the PDF must
 * have one page sized in points from the pixel size.
 */
package org.tornetro.graph.scatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.view.impl.GraphExportSettings;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.vector.Vecs;
import org.w3c.dom.Document;

/**
 * A graph exported as its save button exports it: PNG, SVG, and PDF (SVG transcoded by FOP)
 */
class GraphExportTest
{
	@Test
	void graphExportsToPngSvgAndPdf(@TempDir Path dir) throws Exception
	{
		// A red line from (10, 100) to (20, 200) is the only series, so any pure red pixel in the
		// PNG comes from it.
		ScatterData series = ScatterDataDefault.line(0, Arrays.asList(Vecs.xy(10, 100), Vecs.xy(20, 200)), Color.red);
		Prop<CList<ScatterData>> data = Props.editableList(ScatterData.class, "data",
				new CListDefault<ScatterData>(Arrays.asList(series)));
		// The settings are given insets of 10, 40, 30 and 10 for the area around the data.
		ScatterGraphDataSource graph = new ScatterGraphDataSourceDefault(new GraphSettings(new Insets(10, 40, 30, 10)), data);
		ScatterGraphView view = new ScatterGraphView(graph, false);
		GraphExportSettings export = new GraphExportSettings();
		export.width().set(640);
		export.height().set(480);
		// The group bundles the export size with the data source and view, and each exporter below
		// is given the same group.
		ExportGroup group = new ExportGroup(export, graph, view);

		File png = new File(dir.toFile(), "g.png");
		new ExportPNG().save(group, png);
		BufferedImage image = ImageIO.read(png);
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());
		// Every pixel is scanned until one is 0xFF0000 once alpha is masked off, showing the
		// series reached the image.
		boolean red = false;
		for (int x = 0; x < 640 && !red; x++)
			for (int y = 0; y < 480 && !red; y++)
				red = (image.getRGB(x, y) & 0xFFFFFF) == 0xFF0000;
		assertTrue(red, "the series is drawn");

		File svg = new File(dir.toFile(), "g.svg");
		new ExportSVG().save(group, svg);
		DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
		// Turning off loading of external DTDs lets the parse succeed without fetching any DTD the
		// SVG declares.
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document doc = parser.newDocumentBuilder().parse(svg);
		assertEquals("svg", doc.getDocumentElement().getTagName());
		// At least one path or line element must exist, so the SVG holds drawing and not just an
		// empty root.
		assertTrue(doc.getElementsByTagName("path").getLength() + doc.getElementsByTagName("line").getLength() > 0);

		File pdf = new File(dir.toFile(), "g.pdf");
		// The PDF exporter is given its own SVG exporter to build the page from.
		new ExportPDF(new ExportSVG()).save(group, pdf);
		try (PDDocument doc2 = PDDocument.load(pdf))
		{
			assertEquals(1, doc2.getNumberOfPages());
			// getAllPages returns a raw list, hence the cast; the media box should be 640 × 72 /
			// 96 = 480 wide and 480 × 72 / 96 = 360 high.
			PDPage page = (PDPage) doc2.getDocumentCatalog().getAllPages().get(0);
			// 640 x 480 pixels at 96 per inch, in points
			assertEquals("480.0x360.0", page.getMediaBox().getWidth() + "x" + page.getMediaBox().getHeight());
		}
	}
}
