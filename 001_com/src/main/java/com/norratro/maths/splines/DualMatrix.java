/*
 * A dense rows-by-columns grid of DualNumber values with plain indexed get and set.
 */
package com.norratro.maths.splines;

public class DualMatrix {
	
	private final DualNumber[][] elements;
	private final int nRows;
	private final int nCols;
	
	public DualMatrix(int nRows, int nCols) {
		// Entries start as null until set.
		this.elements = new DualNumber[nRows][nCols];
		this.nRows = nRows;
		this.nCols = nCols;
	}
	
	public DualMatrix(DualNumber[][] elements, int nRows, int nCols) {
		// The given array is kept as it is, not copied, so changes made through it show in this
		// matrix.
		this.elements = elements;
		this.nRows = nRows;
		this.nCols = nCols;
	}
	
	public int getRowDimension() {
		return this.nRows;
	}
	
	public int getColumnDimension() {
		return this.nCols;
	}
	
	public DualNumber get(int i, int j) {
		return this.elements[i][j];
	}
	
	public void set(int i, int j, DualNumber value) {
		this.elements[i][j] = value;
	}

}
