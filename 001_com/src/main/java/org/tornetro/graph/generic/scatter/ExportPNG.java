/*
 * Renders the scatter plot into an ARGB image sized by the export settings and writes it as a PNG
 * file. save paints through ScatterGraphActions.paint, using settings returned by dup() with the
 * export width and height and a white background set on them.
 */
package org.tornetro.graph.generic.scatter;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;

/**
 * Export the user's plot to a PNG at the size given in the export settings
 */
class ExportPNG<T extends Comparable<T>> implements FileSaver<ExportGroup<T>>
{	
	@Override
	public int priority() {
		return 0;
	}
	
	@Override
	public FileType getFileType() {
		return FileTypes.png();
	}

	@Override
	public void save(ExportGroup<T> source, File destination,
			Map<String, String> options) throws IOException {
		save(source,destination);
	}
	
	@Override
	public void save(ExportGroup<T> source, File destination)
			throws IOException {
		// The export width and height feed both the painted settings and the image buffer, so both
		// use the same pixel size.
		GraphSettings copy_settings = source.getGraph().settings().get().dup();
		copy_settings.width().set(source.getExport().width().get());
		copy_settings.height().set(source.getExport().height().get());
		copy_settings.background().set(Color.white);
		
		BufferedImage imgtmp = new BufferedImage(source.getExport().width().get(),source.getExport().height().get(),BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = imgtmp.createGraphics();
		{
			ScatterGraphActions.paint(
					g,
					copy_settings,
					source.getExport(),
					source.getView());
		}
		// The image is written only after paint returns, so the file holds the finished drawing.
		ImageIO.write(imgtmp,"png",destination);
	}
	
	
	@Override
	public boolean isExporter() {
		return true;
	}
}
