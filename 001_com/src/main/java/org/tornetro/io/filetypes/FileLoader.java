package org.tornetro.io.filetypes;

import java.io.File;
import java.io.IOException;

/**
 * Loads objects from files of one type.
 * 
 * @param <T> type of the object loaded
 */
public interface FileLoader<T> {

	/**
	 * @param file file to load
	 * @return the object loaded
	 * @throws IOException if the file cannot be loaded
	 */
	T load(File file) throws IOException;

	/**
	 * @return the type of file loaded
	 */
	FileType getFileType();

	/**
	 * @return priority of the loader, lower values are preferred
	 */
	int priority();
}
