package com.norratro.maths.curve;

/**
 * This describes a fit split into segments at cut indexes.
 */
public interface PieceWiseFit
{
	/**
	 * The positions in the array where cuts have been made.
	 * If there are n cuts, then there are n+1 segments, and so the array holds n and the first and last points are not included.
	 * If there are no cuts (one segment), the array is empty 
	 * @return
	 */
	public int[] getCutPoints();
	
	/**
	 * Number of cuts; there are n+1 segments
	 * @return
	 */
	public int nCutPoints();
	
	/**
	 * Number of points in the original data
	 * @return
	 */
	public int nPoints();
	
	/**
	 * Obtain a segment's parameters.  Segments are between cutpoints, so the values
	 * queried here must be from 0 to n inclusive, where n is the number of cut points available
	 * @param segment
	 * @return
	 */
	public double[] getSegmentParameters(int segment);
	
	/**
	 * Obtain the parameters for a given point in a segment
	 * @param segment
	 * @param position
	 * @return
	 */
	public double[] getSegmentParameters(int segment, int position);
	
	
	
}
