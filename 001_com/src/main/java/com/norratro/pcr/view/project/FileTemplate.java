package com.norratro.pcr.view.project;

import java.io.File;

import org.tornetro.properties.change.Immutable;

/**
 * A template held in a file, listed under its name.
 */
public class FileTemplate implements Immutable {

	private final String name;
	private final File file;

	public FileTemplate(String name, File file) {
		this.name = name;
		this.file = file;
	}

	public File getFile() {
		return file;
	}

	@Override
	public String toString() {
		// Gives the name, not the file path, so the template is listed under its name.
		return name;
	}
}
