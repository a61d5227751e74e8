package org.tornetro.graph.scatter;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.tornetro.graph.GraphSettings;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;

/**
 * Export a scatter-data graph to PNG format
 */
class ExportPNG implements FileSaver<ExportGroup>
{

	@Override
	public int priority()
	{
		// This saver has priority 0, lower than CSV, PDF (1) and SVG (2).
		return 0;
	}

	@Override
	public FileType getFileType()
	{
		return FileTypes.png();
	}

	public void save(ExportGroup src, File file, Map<String, String> args) throws IOException
	{
		save(src, file);
	}

	/**
	 * Create and process PNG file
	 */
	public void save(ExportGroup src, File file) throws IOException
	{
		//Copy settings but sized correctly
		GraphSettings settings = src.getGraph().settings().get().dup();
		// The settings are a dup, so resizing and the white background do not touch the graph's
		// own settings.
		settings.width().set(src.getExport().width().get());
		settings.height().set(src.getExport().height().get());
		
		// The ARGB image starts fully transparent, so a white background gives an opaque plot.
		settings.background().set(Color.white);

		//Create a bitmap to draw onto
		BufferedImage bi = new BufferedImage(src.getExport().width().get(), src.getExport().height().get(), BufferedImage.TYPE_INT_ARGB);

		//Do paint
		ScatterGraphActions.paint(bi.createGraphics(), settings, src.getExport(), src.getView());
		
		//Write to file
		ImageIO.write(bi, "png", file);
	}

	public boolean isExporter()
	{
		return true;
	}


}
