/*
 * Writes an already rendered image to disk as a PNG through ImageIO. The argument map passed to
 * the three-argument save is ignored.
 */
package org.tornetro.graph.scatter;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;

/**
 * PNGFileSaver
 * <p>
 * Saves a RenderedImage as a Png file to disk
 */
public class PNGFileSaver implements FileSaver<RenderedImage>
{
	@Override
	public FileType getFileType()
	{
		return FileTypes.png();
	}

	@Override
	public int priority()
	{
		// Reports a priority of 100, higher than the 0, 1 and 2 of the ExportGroup savers. How
		// priorities are compared is left to whatever code selects among FileSavers.
		return 100;
	}

	@Override
	public boolean isExporter()
	{
		return true;
	}

	@Override
	public void save(RenderedImage img, File file, Map<String, String> args) throws IOException
	{
		save(img, file);
	}

	/**
	 * Create and process PNG file
	 */
	@Override
	public void save(RenderedImage img, File file) throws IOException
	{
		ImageIO.write(img, "png", file);
	}
}
