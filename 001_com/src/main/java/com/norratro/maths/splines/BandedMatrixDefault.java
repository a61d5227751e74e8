/*
 * Stores a real matrix whose nonzero entries lie within m diagonals of the main diagonal, keeping
 * only that band as one row of 2m+1 slots per matrix row. From it, the class builds new banded
 * matrices by transposing, scaling, adding and multiplying. Each operation walks only the in-band
 * columns of every row, clipped to the column range, and writes through set, so the result's
 * half-width must cover every entry it receives.
 */
package com.norratro.maths.splines;

public class  BandedMatrixDefault implements BandedMatrix {
	
	/**
	 * Row i holds entry (i, j) at slot j-i+m, so slot m is the diagonal; with m=1, entry (2,3)
	 * sits at values[2][2].
	 */
	private double values[][];
	private int m;
	private int nRows;
	private int nCols;
	
	@Override
	public int getBandwidth() {
		return 2*m+1;
	}
	
	public BandedMatrixDefault(int nRows, int nCols, int m) {
		this.m = m;
		// Only nRows × (2m+1) doubles are allocated, whatever nCols is, and band entries not yet
		// set read as 0.
		this.values = new double[nRows][2*m+1];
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
	public double get(int i, int j) {
		// Off-band positions read as zero without touching storage, whereas set rejects them.
		if (Math.abs(j-i)>m) {
			return 0;
		}
		return values[i][j-i+m];
	}
	
	public void set(int i, int j, double value) {
		if (Math.abs(j-i)>m) {
			throw new IndexOutOfBoundsException();
		}
		values[i][j-i+m] = value;
	}
	
	public BandedMatrixDefault transpose() {
		BandedMatrixDefault bmd = new BandedMatrixDefault(this.getColumnDimension(), this.getRowDimension(), this.m);
		for (int i=0; i<this.getRowDimension(); i++) {
			for (int j=Math.max(i-this.m, 0); j<=Math.min(i+this.m, this.getColumnDimension()-1); j++) {
				bmd.set(j,i, this.get(i,j));
			}
		}
		return bmd;
	}
	
	public BandedMatrixDefault times(double scalar) {
		BandedMatrixDefault bmd = new BandedMatrixDefault(this.getRowDimension(), this.getColumnDimension(), this.m);
		for (int i=0; i<this.getRowDimension(); i++) {
			for (int j=Math.max(i-this.m, 0); j<=Math.min(i+this.m, this.getColumnDimension()-1); j++) {
				bmd.set(i,j, this.get(i,j)*scalar);
			}
		}
		return bmd;
	}
	
	public BandedMatrixDefault plus(BandedMatrix matrix) {
		// The sum keeps the wider of the two bands: half-widths 1 and 2 give a result of
		// half-width 2, with dimensions taken from this matrix.
		int bw = Math.max(this.m, matrix.getBandwidth() / 2);
		BandedMatrixDefault bmd = new BandedMatrixDefault(this.getRowDimension(), this.getColumnDimension(), bw);
		for (int i=0; i<this.getRowDimension(); i++) {
			for (int j=Math.max(i-bw, 0); j<=Math.min(i+bw, this.getColumnDimension()-1); j++) {
				bmd.set(i,j, this.get(i,j)+matrix.get(i, j));
			}
		}
		return bmd;
	}
	
	public BandedMatrix times(BandedMatrix matrix) {
		// A product of bands with half-widths a and b can reach a+b diagonals out, e.g. 1 and 2
		// give 3.
		int bw = this.m + matrix.getBandwidth()/2;
		BandedMatrixDefault bmd = new BandedMatrixDefault(this.getRowDimension(), matrix.getColumnDimension(), bw);
		for (int i=0; i<bmd.getRowDimension(); i++) {
			for (int j=Math.max(i-bw, 0); j<=Math.min(i+bw, bmd.getColumnDimension()-1); j++) {
				double sum = 0;
				// Only k inside this row's band can contribute, since this.get is zero elsewhere.
				for (int k=Math.max(i-this.m, 0); k<=Math.min(i+this.m, this.getColumnDimension()-1); k++) {
					sum += this.get(i, k) * matrix.get(k,j);
				}
				bmd.set(i,j,sum);
			}
		}
		return bmd;
	}
	
}
