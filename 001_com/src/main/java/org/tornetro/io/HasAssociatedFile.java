package org.tornetro.io;

import java.io.File;

import org.tornetro.properties.Prop;

/**
 * An object that remembers the file it was last opened from or saved to.
 */
public interface HasAssociatedFile {

	/**
	 * Where an association is made
	 */
	public enum AssociationLocus {
		/** The object was opened from the file */
		OPEN,
		/** The object was saved to the file */
		SAVE,
		/** Any other association, e.g. set by a loader */
		OTHER
	}

	/**
	 * @return the path of the associated file, null if none
	 */
	Prop<String> associatedFilePath();

	/**
	 * @return the name of the associated file, null if none
	 */
	Prop<String> associatedFileName();

	/**
	 * Associate a file with this object
	 * @param file the file, null to clear the association
	 * @param locus where the association is made
	 */
	void associateFile(File file, AssociationLocus locus);
}
