/*
 * Produces the SVG form of the scatter plot. It paints with ScatterGraphActions.paint onto a Batik
 * SVGGraphics2D backed by a fresh SVG DOM document, then streams that document to the destination
 * file as UTF-8. The settings passed to paint come from dup(), with the export width and height
 * and a white background applied. ExportPDF builds its PDF from the file this class writes.
 */
package org.tornetro.graph.generic.scatter;

import java.awt.Color;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Exports the user's plot as SVG by painting it to a Batik SVGGraphics2D
 */
class ExportSVG<T extends Comparable<T>> implements FileSaver<ExportGroup<T>>
{
	
	@Override
	public FileType getFileType() {
		return FileTypes.svg();
	}

	@Override
	public int priority() {
		return 2;
	}
	
	@Override
	public void save(ExportGroup<T> source, File destination,
			Map<String, String> options) throws IOException {
		save(source,destination);
	}
	
	/**
	 * Grabs the SVG from the user's plot
	 */
	@Override
	public void save(ExportGroup<T> source, File destination)
			throws IOException {

		GraphSettings copy_settings = source.getGraph().settings().get().dup();
		copy_settings.width().set(source.getExport().width().get());
		copy_settings.height().set(source.getExport().height().get());
		copy_settings.background().set(Color.white);
		
		DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();
		
		// The SVG namespace URI and the root element name make the DOM an SVG document for
		// SVGGraphics2D to fill.
		Document doc = domImpl.createDocument("http://www.w3.org/2000/svg", "svg", null);		
		SVGGraphics2D svgGenerator = new SVGGraphics2D(doc);

		
		ScatterGraphActions.paint(
				svgGenerator,
				copy_settings,
				source.getExport(),
				source.getView());
		
		boolean useCSS = true; // we want to use CSS style attributes
		
		Writer out = new BufferedWriter(new OutputStreamWriter(
									    new FileOutputStream(destination), "UTF-8"));
		// stream serializes everything painted onto the generator so far, so it must come after
		// paint.
		svgGenerator.stream(out, useCSS);
		
		out.flush();
		out.close();
		
	}
	
	@Override
	public boolean isExporter() {
		return true;
	}
}
