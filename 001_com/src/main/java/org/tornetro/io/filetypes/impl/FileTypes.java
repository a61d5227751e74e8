/*
 * Holds one shared FileType per common format, each a FileTypeDefault with a single extension, so
 * each accessor always returns the same instance.
 */
package org.tornetro.io.filetypes.impl;

import org.tornetro.io.filetypes.FileType;

/**
 * The common {@link FileType}s, one instance each.
 */
public final class FileTypes {

	/**
	 * The one extension is both matched, ignoring case, and appended by enforceNaming, e.g.
	 * "report" becomes "report.csv".
	 */
	private static final FileType CSV = new FileTypeDefault(FileTypeDefault.ext("Comma separated values", ".csv"));
	private static final FileType PDF = new FileTypeDefault(FileTypeDefault.ext("PDF document", ".pdf"));
	private static final FileType PNG = new FileTypeDefault(FileTypeDefault.ext("PNG image", ".png"));
	private static final FileType SVG = new FileTypeDefault(FileTypeDefault.ext("SVG image", ".svg"));
	private static final FileType ZIP = new FileTypeDefault(FileTypeDefault.ext("Zip archive", ".zip"));

	/**
	 * Private, as the class is used only through its static accessors.
	 */
	private FileTypes() {
	}

	public static FileType csv() {
		return CSV;
	}

	public static FileType pdf() {
		return PDF;
	}

	public static FileType png() {
		return PNG;
	}

	public static FileType svg() {
		return SVG;
	}

	public static FileType zip() {
		return ZIP;
	}
}
