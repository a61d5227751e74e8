package com.norratro.clog;

import java.io.File;
import java.io.IOException;

/**
 * A class that returns a {@link Clog.LogFileSet} from a DGF.
 */
public final class DGFLogFileSetSource implements LogFileSetSource {

	private final File dgf;

	/**
	 * @param dgf
	 *            the DGF being opened
	 */
	public DGFLogFileSetSource(File dgf) {
		super();
		this.dgf = dgf;
	}

	/**
	 * @param baseName
	 *            basename of the out file
	 * @param sampleHash
	 *            a hash of the sample (ignored)
	 * 
	 * @return the log file set, copied to temporary files
	 * @throws IOException
	 *             if files could not be copied out of the DGF
	 */
	@Override
	public Clog.LogFileSet retrieveLogFileSet(String baseName, long sampleHash) throws IOException {
		return Clog.fromDGF(dgf, baseName);
	}

	@Override
	public void close() {

	}

}
