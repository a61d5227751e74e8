package org.tornetro.io.filetypes;

import java.io.File;

/**
 * A type of file, recognised by its name.
 */
public interface FileType {

	/**
	 * @return description of the type for the user
	 */
	String getDescription();

	/**
	 * @param file file to check
	 * @return whether the file's name marks it as of this type
	 */
	boolean accept(File file);

	/**
	 * @param file file chosen
	 * @return the file, with this type's extension added if its name lacks it
	 */
	File enforceNaming(File file);
}
