package org.tornetro.io.filetypes.impl;

import java.io.File;
import java.io.IOException;

import org.tornetro.io.IOSystem;
import org.tornetro.io.filetypes.FileLoader;
import org.tornetro.io.filetypes.FileType;

/**
 * Loads objects of one class from files written by an {@link IOFileSaver}.
 * 
 * @param <T> class of the object loaded
 */
public class IOFileLoader<T> implements FileLoader<T> {

	private final IOSystem io;
	private final Class<T> c;
	private final FileType type;

	/**
	 * @param io IO system to read with
	 * @param c class of the objects loaded; a file holding another class is refused
	 * @param type type of the files
	 */
	public IOFileLoader(IOSystem io, Class<T> c, FileType type) {
		this.io = io;
		this.c = c;
		this.type = type;
	}

	@Override
	public T load(File file) throws IOException {
		// Passes c so the IO system can check the class read against it.
		return io.read(file, c);
	}

	@Override
	public FileType getFileType() {
		return type;
	}

	@Override
	public int priority() {
		// Fixed priority 0; a loader returning a lower value is preferred over this one.
		return 0;
	}
}
