package com.norratro.maths.splines;

public interface BandedMatrix {
	
	/**
	 * The width of the band matrix: the matrix can be non-zero only in
	 * the diagonals j=i+k, for k from -r to +r, where r is half of 
	 * the bandwidth.
	 */
	public int getBandwidth();
	/**
	 * Entries outside the band are zero, so callers can skip them when looping over a row.
	 */
	public double get(int i, int j);
	public int getRowDimension();
	public int getColumnDimension();

}
