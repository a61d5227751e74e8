/*
 * Writes a category graph to an SVG file. It gathers the source, sort and styles the same way as
 * the PNG export, using a copy of the view settings sized to the export. Painting goes into a
 * Batik SVGGraphics2D, which records each drawing call as SVG elements of a DOM document. That
 * drawing is then streamed as UTF-8 XML. It is registered as an exporter with priority 2.
 */
package org.tornetro.graph.generic.category;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.Map;

import org.apache.batik.dom.GenericDOMImplementation;
import org.apache.batik.svggen.SVGGraphics2D;
import org.tornetro.graph.category.CategorySelect;
import org.tornetro.graph.category.CategoryStyle;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.io.filetypes.FileSaver;
import org.tornetro.io.filetypes.FileType;
import org.tornetro.io.filetypes.impl.FileTypes;
import org.tornetro.properties.Prop;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;

/**
 * Export category data
 * 
 * 
 */
class ExportSVG<T extends Comparable<T>> implements FileSaver<CategoryExportGroup<T>> {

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
		return FileTypes.svg();
	}

	/* (non-Javadoc)
	 * @see org.tornetro.io.filetypes.FileSaver#priority()
	 */
	@Override
	public int priority() {
		return 2;
	}

	/* (non-Javadoc)
	 * @see org.tornetro.io.filetypes.FileSaver#save(java.lang.Object, java.io.File, java.util.Map)
	 */
	@Override
	public void save(final CategoryExportGroup<T> value, File file,
			Map<String, String> rendered) throws IOException {
		// Delegates to the two-argument save, so the output depends only on the group and the
		// file.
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
		//Create SVG document
		final DOMImplementation col = GenericDOMImplementation.getDOMImplementation();
		String ns = "http://www.w3.org/2000/svg";
		// The document uses the SVG namespace with an "svg" root element.
		Document doc = col.createDocument(ns, "svg", null);
		SVGGraphics2D g2d = new SVGGraphics2D(doc);
		CategoryGraphActions.paint(g2d, settings, value.getExport(), value
				.getView(), source, sort, bStyles, aStyles);
		// With CSS on, Batik writes styling as style attributes instead of separate presentation
		// attributes.
		boolean useCSS = true; // we want to use CSS style attributes
		// The encoding is fixed to UTF-8 so the file does not depend on the platform's default
		// charset.
		final Writer out = new BufferedWriter(
				new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
		g2d.stream(out, useCSS);
		// Flushing before closing pushes buffered XML to the file.
		out.flush();
		out.close();
	}

}
