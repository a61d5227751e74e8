package org.tornetro.graph.scatter;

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
import org.tornetro.graph.GraphSettings;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Export a scatter-data graph to SVG format
 */
class ExportSVG implements FileSaver<ExportGroup>
{

	@Override
	public FileType getFileType()
	{
		return FileTypes.svg();
	}

	@Override
	public int priority()
	{
		// This saver has priority 2, the highest of the ExportGroup savers.
		return 2;
	}

	public void save(ExportGroup src, File file, Map<String, String> args) throws IOException
	{
		save(src, file);
	}

	/**
	 * Create and process SVG file
	 */
	public void save(ExportGroup src, File file) throws IOException
	{
		//Copy settings but sized correctly
		GraphSettings settings = src.getGraph().settings().get().dup();
		// The settings are a dup, so export size and background never change the live graph
		// settings.
		settings.width().set(src.getExport().width().get());
		settings.height().set(src.getExport().height().get());
		
		settings.background().set(Color.white);
		
		// Get a DOMImplementation.
		DOMImplementation domImpl = GenericDOMImplementation.getDOMImplementation();

		// Create an instance of org.w3c.dom.Document.
		String svgNS = "http://www.w3.org/2000/svg";
		// The root element must be "svg" in the SVG namespace for the generated document to be
		// valid SVG.
		Document doc  = domImpl.createDocument(svgNS, "svg", null);

		// Create an instance of the SVG Generator.
		SVGGraphics2D svgGenerator = new SVGGraphics2D(doc);
		
		//Do paint
		ScatterGraphActions.paint(svgGenerator, settings, src.getExport(), src.getView());

		// Finally, stream out SVG to the file.
		boolean useCSS = true; // we want to use CSS style attribute
		
		// UTF-8 is given explicitly, so the output does not depend on the platform default
		// encoding.
		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		// With useCSS true, styles are written as CSS style attributes instead of separate
		// presentation attributes.
		svgGenerator.stream(out, useCSS);
		out.flush();
		out.close();

	}

	public boolean isExporter()
	{
		return true;
	}

}
