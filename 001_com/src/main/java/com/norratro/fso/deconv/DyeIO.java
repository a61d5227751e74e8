/*
 * Reads one dye spectrum: the first line of the stream is split on tabs and each piece parsed as a
 * double into the returned array, in order.
 */
package com.norratro.fso.deconv;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.LinkedList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * IO for dyes
 */
public class DyeIO {
	
	/**
	 * Load a dye, as a single line of numbers separated by tabs
	 * 
	 * @param in
	 * @return
	 * @throws IOException 
	 */
	public static double[] loadDye(InputStream in) throws IOException {
		List<Double> data = new LinkedList<Double>();
		LineNumberReader r = new LineNumberReader(new InputStreamReader(in));
		// Later lines are ignored; an empty stream is an IOException, but an empty first line
		// returns a zero-length array.
		String line = r.readLine();
		if (line == null) {
			throw new IOException("No data found in dye file");
		}
		StringTokenizer tok = new StringTokenizer(line, "\t");
		try {
			while (tok.hasMoreTokens()) {
				String n = tok.nextToken();
				data.add(Double.parseDouble(n));
			}
			double[] result = new double[data.size()];
			for (int i = 0; i < result.length; i++) {
				result[i] = data.get(i);
			}
			return result;
		} catch (NumberFormatException e) {
			// Any unparsable token fails the whole load.
			throw new IOException("Invalid dye data - element was not a valid number");
		}
	}

}
