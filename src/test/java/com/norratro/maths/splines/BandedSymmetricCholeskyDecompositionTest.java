package com.norratro.maths.splines;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class BandedSymmetricCholeskyDecompositionTest {

	private static BandedMatrixDefault tridiagonal(int n, double diagonal, double off) {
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
				for (int k = 0; k < 6; k++) {
					s += c.getLValue(i, k) * c.getLValue(j, k);
				}
				assertEquals(a.get(i, j), s, 1e-12, "(" + i + "," + j + ")");
			}
		}
	}

	@Test
	void indefiniteMatrixIsNotSPD() {
		assertFalse(new BandedSymmetricCholeskyDecomposition(tridiagonal(4, 1, 2)).isSPD());
	}
}
