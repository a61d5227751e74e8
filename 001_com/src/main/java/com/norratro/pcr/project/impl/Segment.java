package com.norratro.pcr.project.impl;

import java.io.File;

/**
 * A named segment of a segmented PPF, with the file holding its bytes.
 */
public class Segment {

	private final String name;
	private final File file;

	/**
	 * Neither argument is checked; a null name or file is kept as given.
	 */
	public Segment(String name, File file) {
		this.name = name;
		this.file = file;
	}

	public String getName() {
		return name;
	}

	public File getFile() {
		return file;
	}
}
