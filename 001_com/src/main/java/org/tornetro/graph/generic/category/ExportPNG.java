/*
 * Writes a category graph to a PNG file. It reads the source, sort and both styles from the export
 * group. It then copies the view's settings, resizes the copy to the export width and height, and
 * paints it with CategoryGraphActions into an ARGB image that ImageIO encodes. It is registered as
 * an exporter with priority 1.
 */
package org.tornetro.graph.generic.category;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;

import javax.imageio.ImageIO;

import org.tornetro.graph.category.CategorySelect;
import org.tornetro.graph.category.CategoryStyle;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.properties.Prop;

/**
 * Export category data
 * 
 * 
 */
class ExportPNG<T extends Comparable<T>> implements FileSaver<CategoryExportGroup<T>> {

	/* (non-Javadoc)
	 * @see org.tornetro.io.filetypes.FileSaver#isExporter()
	 */
	@Override
	public boolean isExporter() {
		return true;
	}

	/* (non-Javadoc)
	 * @see org.tornetro.io.filetypes.FileTyped#getFileType()
	 */
	@Override
	public FileType getFileType() {
		return FileTypes.png();
	}

	/* (non-Javadoc)
	 * @see org.tornetro.io.filetypes.FileSaver#priority()
	 */
	@Override
	public int priority() {
		return 1;
	}

	/* (non-Javadoc)
	 * @see org.tornetro.io.filetypes.FileSaver#save(java.lang.Object, java.io.File, java.util.Map)
	 */
	@Override
	public void save(final CategoryExportGroup<T> value, File file,
			Map<String, String> rendered) throws IOException {
		// Delegates to the two-argument save, so the image depends only on the group and the file.
		save(value, file);
	}

	/* (non-Javadoc)
	 * @see org.tornetro.io.filetypes.FileSaver#save(java.lang.Object, java.io.File)
	 */
	@Override
	public void save(final CategoryExportGroup<T> value, File file)
			throws IOException {
		//Gather data, using a copy of the settings sized for export
		CategorySource<T> source = value.getGraph().get();
		Prop<CategorySelect> sort = value.getSortBy();
		CategoryStyle aStyles = value.getAStyle();
		CategoryStyle bStyles = value.getBStyle();
		// Works on a copy so that resizing for export leaves the on-screen settings unchanged; the
		// copy shares the selection, so highlighted ids still show.
		GraphSettings<T> settings = value.getView().getSettings().get().dup();
		settings.width().set(value.getExport().width().get());
		settings.height().set(value.getExport().height().get());
		//Create image
		BufferedImage i = new BufferedImage(value.getExport().width().get(), value
				.getExport().height().get(), BufferedImage.TYPE_INT_ARGB);
		// A new ARGB image starts fully transparent, so any pixel the painter leaves untouched
		// stays transparent in the PNG.
		Graphics2D g2d = i.createGraphics();
		CategoryGraphActions.paint(g2d, settings, value.getExport(), value
				.getView(), source, sort, bStyles, aStyles);
		ImageIO.write(i, "png", file);
	}

}
