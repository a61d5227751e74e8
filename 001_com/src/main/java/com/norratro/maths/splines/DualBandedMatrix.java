package com.norratro.maths.splines;

public interface DualBandedMatrix {
	
	/**
	 * The width of the band matrix: the matrix can be non-zero only in
	 * the diagonals j=i+k, for k from -r to +r, where r is half of 
	 * the bandwidth.
	 */
	public int getBandwidth();
	/**
	 * Entries outside the band are DualNumber.ZERO.
	 */
	public DualNumber get(int i, int j);
	public int getRowDimension();
	public int getColumnDimension();

}
