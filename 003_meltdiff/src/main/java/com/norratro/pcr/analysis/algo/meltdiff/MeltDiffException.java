/*
 * Checked exception carrying a message; MeltDiffFast throws and catches it.
 */
package com.norratro.pcr.analysis.algo.meltdiff;

public class MeltDiffException extends Exception {

	public MeltDiffException(String message) {
		super(message);
	}

}
