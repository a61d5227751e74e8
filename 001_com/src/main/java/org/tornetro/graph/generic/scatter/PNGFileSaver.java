/*
 * Writes an already rendered image to a file in PNG format through ImageIO, for callers that hold
 * a RenderedImage rather than an ExportGroup. The options map passed to the three-argument save is
 * ignored, and the saver reports priority 100.
 */
package org.tornetro.graph.generic.scatter;

import java.awt.image.RenderedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;

/**
 * Saves a RenderedImage to disk
 * 
 *
 */
public class PNGFileSaver implements FileSaver<RenderedImage> {

	@Override
	public FileType getFileType() {
		return FileTypes.png();
	}

	@Override
	public boolean isExporter() {
		return true;
	}

	@Override
	public int priority() {
		return 100;
	}

	@Override
	public void save(RenderedImage source, File destination,
			Map<String, String> options) throws IOException {
		save(source,destination);
	}

	@Override
	public void save(RenderedImage source, File destination)
			throws IOException {
		ImageIO.write(source,"png",destination);
	}

}
