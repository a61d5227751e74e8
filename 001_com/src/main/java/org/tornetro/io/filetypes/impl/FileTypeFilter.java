package org.tornetro.io.filetypes.impl;

import java.io.File;

import javax.swing.filechooser.FileFilter;

import org.tornetro.io.filetypes.FileType;

/**
 * Filters files by a {@link FileType}, for file choosers (which also see directories) and for
 * listing files.
 */
public class FileTypeFilter extends FileFilter implements java.io.FileFilter {

	private final FileType type;

	public FileTypeFilter(FileType type) {
		this.type = type;
	}

	@Override
	public boolean accept(File f) {
		// Directories always pass, so file choosers can still navigate into them whatever their
		// names.
		return f.isDirectory() || type.accept(f);
	}

	@Override
	public String getDescription() {
		return type.getDescription();
	}
}
