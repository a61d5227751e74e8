package org.tornetro.io.view;

import org.tornetro.io.filetypes.FileSaver;

/**
 * An action/interface to perform any lines of code after a desired
 * file save operation is committed to.
 *
 * @param <T> The class of the object that is to be saved.
 */
public interface SaveCommittedAction<T> {

	/**
	 * This is the only method in this interface and will be called
	 * if a user commits to saving a particular file, form and/or action.
	 * The properties of this file, form and/or action are passed to this
	 * method as arguments.
	 * @param saveObj The object that is to be saved
	 * @param fs The {@link FileSaver}
	 */
	public void saveCommitted(T saveObj, FileSaver<? super T> fs);

}
