package com.norratro.maths.splines;

import Jama.Matrix;

public class BandedSymmetricCholeskyDecomposition {
	
	/**
	 * Lower triangular factor of a cholesky decomposition
	 * of a symmetric band matrix.
	 */
	private BandedMatrixDefault L;
	
	/**
	 * Number of rows of the matrix
	 */
	private int n;
	
	/**
	 * is the decomposed matrix symmetric positive definite?
	 */
	private boolean isspd;
	
	/**
	 * Half-width of the band, the same m as in BandedMatrixDefault.
	 */
	private int bandWidth_m;
	
	public int getBandWidthM() {
		return this.bandWidth_m;
	}
	
	/**
	 * Cholesky algorithm for symmetric and positive definite matrix.
	 * 
	 * @param matrix
	 */
	public BandedSymmetricCholeskyDecomposition(NearlyCirculantBandedMatrix matrix) {
		// The factor L keeps the input's band width, because a Cholesky factor fills in nothing
		// outside the band.
		this.bandWidth_m = matrix.getBandwidth()/2;
		this.n = matrix.getRowDimension();
		this.L = new BandedMatrixDefault(n,n, this.bandWidth_m);
		// Starts true only for square input; the loop below can only clear it.
		this.isspd = (matrix.getColumnDimension() == n);
		
		// Main loop.
		for (int i=0; i<n; i++) {
			double d = 0.0;
			for (int j=Math.max(0, i-this.bandWidth_m); j <i; j++) {
				double s = 0.0;
				// k must lie in the band of both row j and row i, or L(j,k)·L(i,k) is zero.
				for (int k= Math.max(Math.max(0, j-this.bandWidth_m), i-this.bandWidth_m); k < j; k++) {
					s += this.L.get(j, k) * this.L.get(i, k);
				}
				// This divides by L(j,j), which is zero when an earlier pivot was not positive.
				s = (matrix.get(i,j) - s) / this.L.get(j,j);
				L.set(i, j, s);
				d += s*s;
				// Symmetry is checked only for pairs inside the band.
				this.isspd &= matrix.get(j,i) == matrix.get(i,j);
			}
			d = matrix.get(i,i) - d;
			this.isspd &= (d > 0.0);
			// A pivot that is not positive is clamped to zero, so no NaN is produced; isSPD() then
			// reports false.
			L.set(i,i, Math.sqrt(Math.max(d, 0.0)));
		}
		
	}
	
	/**
	 * The same algorithm as the constructor above, for any BandedMatrix.
	 */
	public BandedSymmetricCholeskyDecomposition(BandedMatrix matrix) {
		this.bandWidth_m = matrix.getBandwidth()/2;
		this.n = matrix.getRowDimension();
		this.L = new BandedMatrixDefault(n,n, this.bandWidth_m);
		this.isspd = (matrix.getColumnDimension() == n);
		
		// Main loop.
		for (int i=0; i<n; i++) {
			double d = 0.0;
			for (int j=Math.max(0, i-this.bandWidth_m); j <i; j++) {
				double s = 0.0;
				for (int k= Math.max(Math.max(0, j-this.bandWidth_m), i-this.bandWidth_m); k < j; k++) {
					s += this.L.get(j, k) * this.L.get(i, k);
				}
				s = (matrix.get(i,j) - s) / this.L.get(j,j);
				L.set(i, j, s);
				d += s*s;
				this.isspd &= matrix.get(j,i) == matrix.get(i,j);
			}
			d = matrix.get(i,i) - d;
			this.isspd &= (d > 0.0);
			L.set(i,i, Math.sqrt(Math.max(d, 0.0)));
		}
		
	}
	
	public boolean isSPD() {
		return this.isspd;
	}
	
	public BandedMatrix getL() {
		return this.L;
	}
	
	public double getLValue(int i, int j) {
		return L.get(i,j);
	}
	
	public double getUValue(int i, int j) {
		// Entry of L scaled by its column's diagonal, i.e. of the unit triangular factor.
		return L.get(i,j) / L.get(j,j);
	}
	
	public int getRowDimension() {
		return this.L.getRowDimension();
	}
	
	public int getColumnDimension() {
		return this.L.getColumnDimension();
	}
	
	public double getDDiagonalValue(int i) {
		// Equal to 1/L(i,i)², the inverse of the D of the LDLᵀ form, as the inverse trick uses it.
		return Math.pow(this.L.get(i,i), -2);
	}

	/**
	 * Forward substitution only; this method does not check dimensions or isSPD.
	 */
	public Matrix LSolve(Matrix matrix) {
		double[][] x = matrix.getArrayCopy();
		int nx = matrix.getColumnDimension();
		for (int i=0; i<n; i++) {
			for (int j=0; j<nx; j++) {
				for (int k=Math.max(0, i-this.bandWidth_m); k<i; k++) {
					x[i][j] -= x[k][j]*L.get(i,k);
				}
				x[i][j] /= L.get(i,i);
			}
		}
		
		return new Matrix(x, n, nx);
	}
	
	/**
	 * Solves S X = B, where S is the matrix given in the constructor.
	 * 
	 * @param matrix - Right Hand Side
	 */
	public Matrix solve(Matrix matrix) {
		if (matrix.getRowDimension() != n) {
			throw new IllegalArgumentException("Matrix row dimensions must agree.");
		}
		if (!this.isspd) {
			throw new RuntimeException("Matrix is not symmetric positive definite.");
		}
		
		// Copy right hand side.
		double[][] x = matrix.getArrayCopy();
		int nx = matrix.getColumnDimension();
		
		// Solve L*Y = B;
		for (int i=0; i<n; i++) {
			for (int j=0; j<nx; j++) {
				for (int k=Math.max(0, i-this.bandWidth_m); k<i; k++) {
					x[i][j] -= x[k][j]*L.get(i,k);
				}
				x[i][j] /= L.get(i,i);
			}
		}

		// Solve L'*X = Y;
		for (int i=n-1; i>=0; i--) {
			for (int j=0; j<nx; j++) {
				for (int k=i+1; k<Math.min(i+this.bandWidth_m+1, n); k++) {
					x[i][j] -= x[k][j]*L.get(k,i);
				}
				x[i][j] /= L.get(i,i);
			}
		}
		
		return new Matrix(x, n, nx);
	}
	
}
