/*
 * Uses the same band storage as the real version, but its entries are DualNumber values and
 * off-band reads give DualNumber.ZERO. Sums and products combine it with a real BandedMatrix using
 * DualNumber arithmetic throughout. Band slots are object references, so any in-band slot not yet
 * set holds null until set is called.
 */
package com.norratro.maths.splines;

public class  DualBandedMatrixDefault implements DualBandedMatrix {
	
	/**
	 * Entry (i, j) lives at values[i][j-i+m]; with m=2, entry (4,3) is values[4][1].
	 */
	private DualNumber values[][];
	private int m;
	private int nRows;
	private int nCols;
	
	@Override
	public int getBandwidth() {
		return 2*m+1;
	}
	
	public DualBandedMatrixDefault(int nRows, int nCols, int m) {
		this.m = m;
		this.values = new DualNumber[nRows][2*m+1];
		this.nRows = nRows;
		this.nCols = nCols;
	}
	
	@Override
	public int getRowDimension() {
	    return nRows;
	}
	
	@Override
	public int getColumnDimension() {
	    return nCols;
	}
	
	@Override
	public DualNumber get(int i, int j) {
		if (Math.abs(j-i)>m) {
			return DualNumber.ZERO;
		}
		return values[i][j-i+m];
	}
	
	public void set(int i, int j, DualNumber value) {
		if (Math.abs(j-i)>m) {
			throw new IndexOutOfBoundsException();
		}
		values[i][j-i+m] = value;
	}
	
	public DualBandedMatrixDefault transpose() {
		DualBandedMatrixDefault bmd = new DualBandedMatrixDefault(this.getColumnDimension(), this.getRowDimension(), this.m);
		for (int i=0; i<this.getRowDimension(); i++) {
			for (int j=Math.max(i-this.m, 0); j<=Math.min(i+this.m, this.getColumnDimension()-1); j++) {
				bmd.set(j,i, this.get(i,j));
			}
		}
		return bmd;
	}
	
	/**
	 * Every in-band entry inside the column range is multiplied by the real factor, and the result
	 * keeps the same half-width m.
	 */
	public DualBandedMatrixDefault times(double scalar) {
		DualBandedMatrixDefault bmd = new DualBandedMatrixDefault(this.getRowDimension(), this.getColumnDimension(), this.m);
		for (int i=0; i<this.getRowDimension(); i++) {
			for (int j=Math.max(i-this.m, 0); j<=Math.min(i+this.m, this.getColumnDimension()-1); j++) {
				bmd.set(i,j, this.get(i,j).times(scalar));
			}
		}
		return bmd;
	}
	
	public DualBandedMatrixDefault plus(BandedMatrix matrix) {
		// The half-width is the larger of the two, e.g. m=1 plus a bandwidth-5 real matrix
		// (half-width 2) gives 2; each entry adds the real value to the dual one.
		int bw = Math.max(this.m, matrix.getBandwidth() / 2);
		DualBandedMatrixDefault bmd = new DualBandedMatrixDefault(this.getRowDimension(), this.getColumnDimension(), bw);
		for (int i=0; i<this.getRowDimension(); i++) {
			for (int j=Math.max(i-bw, 0); j<=Math.min(i+bw, this.getColumnDimension()-1); j++) {
				bmd.set(i,j, this.get(i,j).plus(matrix.get(i, j)));
			}
		}
		return bmd;
	}
	
	public DualBandedMatrixDefault times(BandedMatrix matrix) {
		// The result's half-width is the sum, so m=1 times a bandwidth-3 real matrix gives 2; rows
		// come from this matrix and columns from the argument.
		int bw = this.m + matrix.getBandwidth()/2;
		DualBandedMatrixDefault bmd = new DualBandedMatrixDefault(this.getRowDimension(), matrix.getColumnDimension(), bw);
		for (int i=0; i<bmd.getRowDimension(); i++) {
			for (int j=Math.max(i-bw, 0); j<=Math.min(i+bw, bmd.getColumnDimension()-1); j++) {
				DualNumber sum = DualNumber.ZERO;
				// k runs over this row's band only, clipped to existing columns, and the real
				// factor matrix supplies its own entries through get.
				for (int k=Math.max(i-this.m, 0); k<=Math.min(i+this.m, this.getColumnDimension()-1); k++) {
					sum = sum.plus(this.get(i, k).times(matrix.get(k,j)));
				}
				bmd.set(i,j,sum);
			}
		}
		return bmd;
	}
	
}
