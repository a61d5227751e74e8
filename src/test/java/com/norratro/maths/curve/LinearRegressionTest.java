/*
 * Checks plain and weighted LinearRegression fits against data whose residuals are known.
 */
package com.norratro.maths.curve;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vecs;

class LinearRegressionTest {

	@Test
	void leastSquaresLine() {
		// y = 1 + 2x with residuals +1, -1, -1, +1
		LinearRegression r = LinearRegression.on(Arrays.asList(Vecs.xy(0, 2), Vecs.xy(1, 2), Vecs.xy(2, 4), Vecs.xy(3, 8)));
		// The residuals are +1, -1, -1, +1 around y = 1 + 2x.
		assertEquals(2.0, r.gradient(), 1e-12);
		assertEquals(1.0, r.offset(), 1e-12);
		assertEquals(4.0, r.sse(), 1e-12);
		assertEquals(1.0, r.rmse(), 1e-12);
		// The mean y is 4, so the total sum of squares is 4 + 4 + 0 + 16 = 24. Also rmse = sqrt(4
		// / 4) = 1, and y = 7 on the line gives x = 3.
		assertEquals(1 - 4.0 / 24, r.rSquared(), 1e-12);
		assertEquals(3.0, r.xForY(7), 1e-12);
	}

	@Test
	void weightedLineIgnoresZeroWeights() {
		// weights in z; the outlier has weight 0
		LinearRegression r = LinearRegression.onWeighted(Arrays.asList(Vecs.xyz(0, 1, 1), Vecs.xyz(1, 3, 2),
				Vecs.xyz(2, 50, 0), Vecs.xyz(3, 7, 0.5)));
		// Without the outlier, the points (0, 1), (1, 3) and (3, 7) lie on y = 1 + 2x, so the fit
		// is exact.
		assertEquals(2.0, r.gradient(), 1e-12);
		assertEquals(1.0, r.offset(), 1e-12);
		assertEquals(0.0, r.sse(), 1e-12);
	}
}
