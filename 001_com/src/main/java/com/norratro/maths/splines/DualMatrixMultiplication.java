/*
 * Represents the product of two square banded matrices of the same size without forming it. Each
 * get computes one entry as a sum over the overlap of a row band and a column band, and nothing is
 * cached, so repeated reads recompute. A real matrix is wrapped as a dual one, so mixed products
 * share the same path, and the diagonal and trace are built from these on-demand entries.
 */
package com.norratro.maths.splines;

public class DualMatrixMultiplication implements DualBandedMatrix {

	private final DualBandedMatrix m1;
	private final DualBandedMatrix m2;
	
	public DualMatrixMultiplication(BandedMatrix m1, DualBandedMatrix m2) {
		this(makeDual(m1), m2);
	}
	
	public DualMatrixMultiplication(DualBandedMatrix m1, BandedMatrix m2) {
		this(m1, makeDual(m2));
	}
	
	/**
	 * The returned view creates a new DualNumber from the real entry on every read.
	 */
	private static DualBandedMatrix makeDual(final BandedMatrix m) {
		return new DualBandedMatrix() {

			@Override
			public int getBandwidth() {
				return m.getBandwidth();
			}

			@Override
			public DualNumber get(int i, int j) {
				return new DualNumber(m.get(i, j));
			}

			@Override
			public int getRowDimension() {
				return m.getRowDimension();
			}

			@Override
			public int getColumnDimension() {
				return m.getColumnDimension();
			}
			
		};
	}
	
	public DualMatrixMultiplication(DualBandedMatrix m1, DualBandedMatrix m2) {
		// Both operands must have as many columns as rows, and their sizes must match.
		if (m1.getColumnDimension() != m1.getRowDimension()) {
			throw new IllegalArgumentException("MatrixMultiplication expects square matrices");
		}
		if (m2.getColumnDimension() != m2.getRowDimension()) {
			throw new IllegalArgumentException("MatrixMultiplication expects square matrices");
		}
		if (m1.getColumnDimension() != m2.getColumnDimension()) {
			throw new IllegalArgumentException("MatrixMultiplication expects square matrices of the same size");
		}
		this.m1 = m1;
		this.m2 = m2;
	}
	
	public DualMatrix getDiagonalAsColumnVector() {
		DualMatrix diag = new DualMatrix(getRowDimension(), 1);
		for (int i=0; i<getRowDimension(); i++) {
			diag.set(i, 0, get(i, i));
		}
		return diag;
	}
	
	public DualNumber trace() {
		DualNumber sum = DualNumber.ZERO;
		for (int i=0; i<getRowDimension(); i++) {
			sum = sum.plus(get(i, i));
		}
		return sum;
	}
	
	@Override
	public int getBandwidth() {
		// The half-widths add, so 1 and 2 give 1+2*(1+2)=7.
		return 1 + 2 * (m1.getBandwidth()/2 + m2.getBandwidth()/2);
	}

	@Override
	public DualNumber get(int i, int j) {
		DualNumber val = DualNumber.ZERO;
		int zero = 0;
		int last = getRowDimension()-1;
		// k must lie within m1's band for row i and m2's band for column j; with half-widths 1 and
		// 2, i=5 and j=7 give low=max(0,4,5)=5 and high=min(last,6,9)=6, so only k=5 and 6 are
		// summed.
		int low = Math.max(Math.max(zero, i-m1.getBandwidth()/2), j-m2.getBandwidth()/2);
		int high= Math.min(Math.min(last, i+m1.getBandwidth()/2), j+m2.getBandwidth()/2);
		for (int k=low; k<=high; k++) {
			val = val.plus(m1.get(i,k).times(m2.get(k, j)));
		}
		return val;
	}

	@Override
	public int getRowDimension() {
		return m1.getRowDimension();
	}

	@Override
	public int getColumnDimension() {
		return m1.getColumnDimension();
	}

}
