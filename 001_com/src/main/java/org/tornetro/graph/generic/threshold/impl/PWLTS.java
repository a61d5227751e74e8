package org.tornetro.graph.generic.threshold.impl;

/**
 * Part of a piecewise linear threshold that is dragged: a point, or a line
 * (line 0 is the ray before the first point, line i the segment from point
 * i - 1 to point i, line size() the ray after the last point) at a fraction
 * of its length.
 */
public final class PWLTS {

	/** Index of the point or line */
	public final int index;
	/** Fraction of the line where it was taken, 0 for a point */
	public final double fraction;
	/**
	 * Needed because a point and a line taken at its start both have fraction 0.
	 */
	private final boolean line;

	private PWLTS(int index, double fraction, boolean line) {
		this.index = index;
		this.fraction = fraction;
		this.line = line;
	}

	/**
	 * The fraction of a point is always 0.
	 */
	public static PWLTS point(int index) {
		return new PWLTS(index, 0, false);
	}

	public static PWLTS line(int index, double fraction) {
		return new PWLTS(index, fraction, true);
	}

	public boolean isLine() {
		return line;
	}

	public boolean isPoint() {
		return !line;
	}

}
