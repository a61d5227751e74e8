package com.norratro.clog;

import java.io.IOException;

/**
 * Object that can retrieve log file sets. For example the file set could live in a DGF.
 */
public interface LogFileSetSource {
	/**
	 * Get a particular clog file
	 * 
	 * @param baseName
	 *            the base name of the sample
	 * @param sampleHash
	 *            hash of the sample
	 * @return the file set requested
	 * @throws IOException
	 *             if files could not be accessed or were invalid
	 */
	public Clog.LogFileSet retrieveLogFileSet(String baseName, long sampleHash) throws IOException;

	/**
	 * Releases anything the source holds across retrievals. Files already returned stay with the
	 * caller.
	 */
	public void close();
}
