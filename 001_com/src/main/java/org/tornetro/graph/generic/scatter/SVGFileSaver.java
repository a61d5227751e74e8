/*
 * Streams an SVGGraphics2D that a caller has already painted to the destination file as UTF-8
 * text, using CSS style attributes. Unlike ExportSVG, it does no painting and changes no settings.
 * The options map is ignored, and its priority is 9999.
 */
package org.tornetro.graph.generic.scatter;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.batik.svggen.SVGGraphics2D;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;

/**
 * Saves a SVGGraphics2D to disk
 * 
 * This is very similar to the ExportSVG.
 */
public class SVGFileSaver implements FileSaver<SVGGraphics2D> {

	@Override
	public FileType getFileType() {
		return FileTypes.svg();
	}

	@Override
	public int priority() {
		return 9999;
	}

	@Override
	public boolean isExporter() {
		return true;
	}

	@Override
	public void save(SVGGraphics2D svgGenerator, File destination,
			Map<String, String> options) throws IOException {
		save(svgGenerator,destination);
	}
	
	@Override
	public void save(SVGGraphics2D svgGenerator, File destination)
			throws IOException {

		boolean useCSS = true; // we want to use CSS style attributes
		
		Writer out = new BufferedWriter(new OutputStreamWriter(
									    new FileOutputStream(destination), "UTF-8"));
		// stream serializes whatever the generator currently holds, so painting must be complete
		// before save is called.
		svgGenerator.stream(out, useCSS);
		
		out.flush();
		out.close();
		
	}
}
