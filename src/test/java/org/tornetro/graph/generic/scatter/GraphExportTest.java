/*
 * Builds a scatter graph of the generic, key-typed tree holding one red line under key 0, puts its
 * data source and view in an export group sized 640 by 480, and writes it out three ways. The PNG
 * must have that size and a white pixel near the corner, the SVG must parse with an svg root
 * element, and the PDF must load with one page.
 */
package org.tornetro.graph.generic.scatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.tornetro.collection.CNavigableMap;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.view.impl.GraphExportSettings;
import org.tornetro.properties.Prop;
import org.tornetro.properties.map.impl.NavigableMapPropDefault;
import org.tornetro.vector.Vecs;

/**
 * A graph of the generic tree exported as its save button exports it: PNG, SVG and PDF
 */
class GraphExportTest
{
	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	void graphExportsToPngSvgAndPdf(@TempDir Path dir) throws Exception
	{
		// The property is made with raw List values, so the map is cast to its typed form to put
		// the red line from (10, 100) to (20, 200) under key 0.
		Prop value = NavigableMapPropDefault.editable(Integer.class, List.class, "value");
		((CNavigableMap<Integer, List<ScatterData<Integer>>>) value.get()).put(0,
				Arrays.asList(ScatterDataDefault.line(0, Arrays.asList(Vecs.xy(10, 100), Vecs.xy(20, 200)), Color.red)));
		ScatterGraphDataSource<Integer> graph = new ScatterGraphDataSourceDefault<Integer>(new GraphSettings<Integer>(), value);
		ScatterGraphView<Integer> view = new ScatterGraphView<Integer>(graph, true);
		GraphExportSettings export = new GraphExportSettings();
		export.width().set(640);
		export.height().set(480);
		// The group bundles the export size with the data source and view, and the same group is
		// given to each exporter below.
		ExportGroup<Integer> group = new ExportGroup<Integer>(export, graph, view);

		File png = new File(dir.toFile(), "g.png");
		new ExportPNG<Integer>().save(group, png);
		BufferedImage image = ImageIO.read(png);
		assertEquals("640x480", image.getWidth() + "x" + image.getHeight());
		// Pixel (1, 1) is expected to be plain white.
		assertEquals(Color.white.getRGB(), image.getRGB(1, 1));

		File svg = new File(dir.toFile(), "g.svg");
		new ExportSVG<Integer>().save(group, svg);
		DocumentBuilderFactory parser = DocumentBuilderFactory.newInstance();
		// Turning off loading of external DTDs lets the parse succeed without fetching any DTD the
		// SVG declares.
		parser.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		assertEquals("svg", parser.newDocumentBuilder().parse(svg).getDocumentElement().getTagName());

		File pdf = new File(dir.toFile(), "g.pdf");
		// The PDF exporter is given an SVG exporter to work from, and its output must load as a
		// single page.
		new ExportPDF<Integer>(new ExportSVG<Integer>()).save(group, pdf);
		try (PDDocument doc = PDDocument.load(pdf))
		{
			assertEquals(1, doc.getNumberOfPages());
		}
	}
}
