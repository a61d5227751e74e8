package org.tornetro.io.filetypes;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * Saves objects to files of one type.
 * 
 * @param <T> type of the object saved
 */
public interface FileSaver<T> {

	/**
	 * @param object object to save
	 * @param file file to save to
	 * @throws IOException if the object cannot be saved
	 */
	void save(T object, File file) throws IOException;

	/**
	 * @param object object to save
	 * @param file file to save to
	 * @param options options of the save, by name
	 * @throws IOException if the object cannot be saved
	 */
	void save(T object, File file, Map<String, String> options) throws IOException;

	/**
	 * @return the type of file saved
	 */
	FileType getFileType();

	/**
	 * @return priority of the saver, lower values are preferred
	 */
	int priority();

	/**
	 * @return true if the file is an export, which does not become the object's file
	 */
	boolean isExporter();
}
