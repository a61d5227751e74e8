/*
 * Checks the banded Cholesky factorisation, its solvers and the inverse it yields inside the band,
 * both against the defining identity and against dense results from Jama. Small banded matrices
 * are built entry by entry, setting both (i, j) and (j, i) to keep them symmetric, and dense
 * copies them into a Jama Matrix for comparison.
 */
package com.norratro.maths.splines;

import static org.junit.jupiter.api.Assertions.*;

import Jama.Matrix;

import org.junit.jupiter.api.Test;

class BandedSymmetricCholeskyDecompositionTest {

	private static BandedMatrixDefault tridiagonal(int n, double diagonal, double off) {
		// The third argument is the half band width, so one diagonal lies on each side of the main
		// one.
		BandedMatrixDefault a = new BandedMatrixDefault(n, n, 1);
		for (int i = 0; i < n; i++) {
			a.set(i, i, diagonal);
			if (i + 1 < n) {
				a.set(i, i + 1, off);
				a.set(i + 1, i, off);
			}
		}
		return a;
	}

	@Test
	void factorReproducesTheMatrix() {
		BandedMatrixDefault a = tridiagonal(6, 4, 1);
		BandedSymmetricCholeskyDecomposition c = new BandedSymmetricCholeskyDecomposition(a);
		assertTrue(c.isSPD());
		for (int i = 0; i < 6; i++) {
			for (int j = 0; j < 6; j++) {
				double s = 0;
				// Summing k over every column checks L·Lᵀ = A at every entry, including the zeros
				// outside the band.
				for (int k = 0; k < 6; k++) {
					s += c.getLValue(i, k) * c.getLValue(j, k);
				}
				assertEquals(a.get(i, j), s, 1e-12, "(" + i + "," + j + ")");
			}
		}
	}

	@Test
	void indefiniteMatrixIsNotSPD() {
		// A diagonal of 1 with off-diagonals of 2 is indefinite: the vector (1, −1, 0, 0) gives 1
		// + 1 − 2·2 = −2 < 0.
		assertFalse(new BandedSymmetricCholeskyDecomposition(tridiagonal(4, 1, 2)).isSPD());
	}

	/** A symmetric positive definite matrix with half band width 2. */
	private static BandedMatrixDefault pentadiagonal(int n) {
		// Each diagonal entry (6 to 8) exceeds the sum of the off-diagonal magnitudes in its row
		// (at most 1.5 + 1.5 + 0.5 + 0.5 = 4), so the matrix is strictly diagonally dominant with
		// a positive diagonal and hence positive definite.
		BandedMatrixDefault a = new BandedMatrixDefault(n, n, 2);
		for (int i = 0; i < n; i++) {
			a.set(i, i, 6 + i % 3);
			if (i + 1 < n) {
				a.set(i, i + 1, -1.5 + 0.1 * i);
				a.set(i + 1, i, -1.5 + 0.1 * i);
			}
			if (i + 2 < n) {
				a.set(i, i + 2, 0.5);
				a.set(i + 2, i, 0.5);
			}
		}
		return a;
	}

	private static Matrix dense(BandedMatrix b) {
		Matrix m = new Matrix(b.getRowDimension(), b.getColumnDimension());
		for (int i = 0; i < b.getRowDimension(); i++) {
			for (int j = 0; j < b.getColumnDimension(); j++) {
				m.set(i, j, b.get(i, j));
			}
		}
		return m;
	}

	@Test
	void bandedSolveMatchesDenseSolve() {
		BandedMatrixDefault a = pentadiagonal(8);
		Matrix rhs = new Matrix(8, 2);
		for (int i = 0; i < 8; i++) {
			rhs.set(i, 0, i - 3);
			rhs.set(i, 1, 1.0 / (i + 1));
		}
		BandedSymmetricCholeskyDecomposition c = new BandedSymmetricCholeskyDecomposition(a);
		Matrix dense = dense(a);
		// Two right-hand columns check that each column is solved; Jama solves the square dense
		// system by LU.
		assertEquals(0.0, c.solve(rhs).minus(dense.solve(rhs)).normF(), 1e-12);
		// LSolve is compared with a solve against the dense Cholesky factor L alone, the forward
		// half of the full solve.
		assertEquals(0.0, c.LSolve(rhs).minus(dense.chol().getL().solve(rhs)).normF(), 1e-12);
	}

	@Test
	void inverseTrickGivesTheInverseInsideTheBand() {
		BandedMatrixDefault a = pentadiagonal(9);
		InverseTrick inverse = new InverseTrick(new BandedSymmetricCholeskyDecomposition(a));
		// calculateDiagonals must fill the inverse before any get, and only entries within the
		// half band width 2 are compared.
		inverse.calculateDiagonals();
		Matrix expected = dense(a).inverse();
		for (int i = 0; i < 9; i++) {
			for (int j = Math.max(0, i - 2); j <= Math.min(8, i + 2); j++) {
				assertEquals(expected.get(i, j), inverse.get(i, j), 1e-12, "(" + i + "," + j + ")");
			}
		}
	}
}
