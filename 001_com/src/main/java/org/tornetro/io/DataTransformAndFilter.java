package org.tornetro.io;

import java.io.IOException;

/**
 * Changes the data about to be written (a copy of the saved object), or refuses it by throwing.
 * 
 * @param <T> type of the data
 */
public interface DataTransformAndFilter<T> {
	/**
	 * @param data the data to change before it is written
	 * @throws IOException if the data must not be written; the message is shown to the user
	 */
	void apply(T data) throws IOException;
}
