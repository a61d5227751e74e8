package org.tornetro.io.filetypes.impl;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.tornetro.io.filetypes.FileType;

/**
 * A {@link FileType} recognised by file name extensions. The first extension given describes the
 * type and is the one added by {@link #enforceNaming(File)}.
 */
public class FileTypeDefault implements FileType {

	/**
	 * An extension with its description
	 */
	public static final class Extension {
		private final String description;
		private final String extension;

		private Extension(String description, String extension) {
			this.description = description;
			this.extension = extension;
		}
	}

	private final List<Extension> extensions;

	/**
	 * @param extensions the extensions of the type, at least one
	 */
	public FileTypeDefault(Extension... extensions) {
		// The list is a view of the given array, not a copy. An empty array makes getDescription
		// and enforceNaming throw.
		this.extensions = Arrays.asList(extensions);
	}

	/**
	 * @param description description of the files
	 * @param extension extension including the dot, e.g. ".ppf"
	 * @return the extension
	 */
	public static Extension ext(String description, String extension) {
		return new Extension(description, extension);
	}

	@Override
	public String getDescription() {
		return extensions.get(0).description;
	}

	@Override
	public boolean accept(File file) {
		// Both sides are lower-cased with Locale.ROOT, so "A.PDF" matches ".pdf" whatever the
		// default locale.
		String name = file.getName().toLowerCase(Locale.ROOT);
		for (Extension e : extensions) {
			if (name.endsWith(e.extension.toLowerCase(Locale.ROOT))) {
				return true;
			}
		}
		return false;
	}

	@Override
	public File enforceNaming(File file) {
		if (accept(file)) {
			return file;
		}
		// Appends rather than replaces, so "report.txt" becomes "report.txt.pdf". A null parent
		// keeps the file relative.
		return new File(file.getParentFile(), file.getName() + extensions.get(0).extension);
	}

	@Override
	public String toString() {
		return getDescription();
	}
}
