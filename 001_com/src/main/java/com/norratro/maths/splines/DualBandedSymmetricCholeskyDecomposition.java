package com.norratro.maths.splines;

import Jama.Matrix;

public class DualBandedSymmetricCholeskyDecomposition {
	
	/**
	 * Lower triangular factor of a cholesky decomposition
	 * of a symmetric band matrix.
	 */
	private DualBandedMatrixDefault L;
	
	/**
	 * Number of rows of the matrix
	 */
	private int n;
	
	/**
	 * is the decomposed matrix symmetric positive definite?
	 */
	private boolean isspd;
	
	private int bandWidth_m;
	
	public int getBandWidthM() {
		return this.bandWidth_m;
	}
	
	public DualBandedSymmetricCholeskyDecomposition(DualNearlyCirculantBandedMatrix matrix) {
		this.bandWidth_m = matrix.getBandwidth()/2;
		this.n = matrix.getRowDimension();
		this.L = new DualBandedMatrixDefault(n,n, this.bandWidth_m);
		this.isspd = (matrix.getColumnDimension() == n);
		
		// Main loop.
		for (int i=0; i<n; i++) {
			DualNumber d = DualNumber.ZERO;
			for (int j=Math.max(0, i-this.bandWidth_m); j <i; j++) {
				DualNumber s = DualNumber.ZERO;
				// k is limited to the overlap of the bands of rows i and j.
				for (int k= Math.max(Math.max(0, j-this.bandWidth_m), i-this.bandWidth_m); k < j; k++) {
					s = s.plus( this.L.get(j, k).times(this.L.get(i, k)) );
				}
				s = (matrix.get(i,j).minus(s)).divide(this.L.get(j,j));
				L.set(i, j, s);
				d = d.plus(s.times(s));
				// Symmetry is tested with equals on DualNumber, only inside the band.
				this.isspd &= matrix.get(j,i).equals(matrix.get(i,j));
			}
			d = matrix.get(i,i).minus(d);
			this.isspd &= (d.isPositive());
			// A pivot that is not positive becomes zero before sqrt, and isSPD() then reports
			// false.
			DualNumber dplus = d.isPositive() ? d : DualNumber.ZERO;
			L.set(i,i, dplus.sqrt());
		}

	}
	
	public boolean isSPD() {
		return this.isspd;
	}
	
	public DualBandedMatrix getL() {
		return this.L;
	}
	
	public DualNumber getLValue(int i, int j) {
		return L.get(i,j);
	}
	
	public DualNumber getUValue(int i, int j) {
		return L.get(i,j).divide(L.get(j,j));
	}
	
	public int getRowDimension() {
		return this.L.getRowDimension();
	}
	
	public int getColumnDimension() {
		return this.L.getColumnDimension();
	}
	
	public DualNumber getDDiagonalValue(int i) {
		// Equal to 1/L(i,i)², the inverse of the D of the LDLᵀ form, as the inverse trick uses it.
		return DualNumber.ONE.divide(this.L.get(i,i).times(this.L.get(i,i)));
	}

	public DualMatrix LSolve(Matrix matrix) {
		// The real right-hand side is lifted into dual numbers before the substitution.
		DualNumber[][] x = new DualNumber[matrix.getRowDimension()][matrix.getColumnDimension()];
		for (int i=0; i<matrix.getRowDimension(); i++) {
			for (int j=0; j<matrix.getColumnDimension(); j++) {
				x[i][j] = new DualNumber(matrix.get(i, j));
			}
		}
		int nx = matrix.getColumnDimension();
		for (int i=0; i<n; i++) {
			for (int j=0; j<nx; j++) {
				for (int k=Math.max(0, i-this.bandWidth_m); k<i; k++) {
					x[i][j] = x[i][j].minus(x[k][j].times(L.get(i,k)));
				}
				x[i][j] = x[i][j].divide(L.get(i,i));
			}
		}
		
		return new DualMatrix(x, n, nx);
	}
	
	/**
	 * Solves S X = B, where S is the matrix given in the constructor.
	 * 
	 * @param matrix - Right Hand Side
	 */
	public DualMatrix solve(Matrix matrix) {
		if (matrix.getRowDimension() != n) {
			throw new IllegalArgumentException("Matrix row dimensions must agree.");
		}
		if (!this.isspd) {
			throw new RuntimeException("Matrix is not symmetric positive definite.");
		}
		
		// Copy right hand side.
		DualNumber[][] x = new DualNumber[matrix.getRowDimension()][matrix.getColumnDimension()];
		for (int i=0; i<matrix.getRowDimension(); i++) {
			for (int j=0; j<matrix.getColumnDimension(); j++) {
				x[i][j] = new DualNumber(matrix.get(i, j));
			}
		}
		int nx = matrix.getColumnDimension();
		
		// Solve L*Y = B;
		for (int i=0; i<n; i++) {
			for (int j=0; j<nx; j++) {
				for (int k=Math.max(0, i-this.bandWidth_m); k<i; k++) {
					x[i][j] = x[i][j].minus(x[k][j].times(L.get(i,k)));
				}
				x[i][j] = x[i][j].divide(L.get(i,i));
			}
		}

		// Solve L'*X = Y;
		for (int i=n-1; i>=0; i--) {
			for (int j=0; j<nx; j++) {
				// Back substitution reads column i of L through row k for k>i.
				for (int k=i+1; k<Math.min(i+this.bandWidth_m+1, n); k++) {
					x[i][j] = x[i][j].minus(x[k][j].times(L.get(k,i)));
				}
				x[i][j] = x[i][j].divide(L.get(i,i));
			}
		}
		
		return new DualMatrix(x, n, nx);
	}
	
}
