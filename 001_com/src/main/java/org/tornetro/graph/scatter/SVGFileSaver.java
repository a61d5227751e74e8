package org.tornetro.graph.scatter;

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
 * SVGFileSaver
 * <p>
 * Saves the contents of an SVGGraphics2D as an SVG file to disk
 */
public class SVGFileSaver implements FileSaver<SVGGraphics2D>
{
	@Override
	public FileType getFileType()
	{
		return FileTypes.svg();
	}

	@Override
	public int priority()
	{
		// This saver has priority 9999, the highest of any saver here.
		return 9999;
	}

	@Override
	public boolean isExporter()
	{
		return true;
	}

	@Override
	public void save(SVGGraphics2D svgGenerator, File file, Map<String, String> args) throws IOException
	{
		// The args map is ignored, so both overloads write the same output.
		save(svgGenerator, file);
	}

	/**
	 * Create and process SVG file
	 */
	@Override
	public void save(SVGGraphics2D svgGenerator, File file) throws IOException
	{
		// Finally, stream out SVG to the file.
		boolean useCSS = true; // we want to use CSS style attribute
		
		// UTF-8 is given explicitly, so the output does not depend on the platform default
		// encoding.
		Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		// This streams whatever was already painted into the generator. Nothing is drawn here.
		svgGenerator.stream(out, useCSS);
		out.flush();
		out.close();
	}
}
