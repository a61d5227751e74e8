/*
 * Compares the windowed fit over seven unevenly spaced points with brute-force kernel averages of
 * their piecewise linear interpolant. The comparison covers the value, the derivative (from
 * central differences of the line) and the primitive (the exact integral of the line from its
 * first point), at three centres with half-width 1.3. integral is a 20,000-slice midpoint rule,
 * and smoothed applies it to the kernel on [-1, 1].
 */
package com.norratro.pcr.analysis.algo.meltdiff;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.List;
import java.util.function.DoubleUnaryOperator;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class EfficientContinuousFitTest {

	private static final List<Vec> POINTS = Arrays.asList(Vecs.xy(0, 1), Vecs.xy(1, 3), Vecs.xy(1.5, 2), Vecs.xy(3, 4),
			Vecs.xy(4, -1), Vecs.xy(6, 0.5), Vecs.xy(7, 2));

	/** The piecewise linear interpolant of POINTS. */
	private static double line(double x) {
		for (int i = 0; i + 1 < POINTS.size(); i++) {
			Vec a = POINTS.get(i), b = POINTS.get(i + 1);
			if (x <= b.x()) {
				return a.y() + (b.y() - a.y()) * (x - a.x()) / (b.x() - a.x());
			}
		}
		throw new IllegalArgumentException();
	}

	private static double integral(DoubleUnaryOperator f, double from, double to) {
		int n = 20000;
		double step = (to - from) / n, sum = 0;
		for (int i = 0; i < n; i++) {
			sum += f.applyAsDouble(from + (i + 0.5) * step) * step;
		}
		return sum;
	}

	/** The window average with the kernel (9 - 15u^2)/8 on [-1, 1], which keeps quadratics. */
	private static double smoothed(DoubleUnaryOperator f, double x, double h) {
		// The kernel integrates to (18 - 10) / 8 = 1 over [-1, 1], so a constant is averaged to
		// itself.
		return integral(u -> (9 - 15 * u * u) / 8 * f.applyAsDouble(x + h * u), -1, 1);
	}

	@Test
	void windowedValuesAreKernelAveragesOfTheLine() {
		EfficientContinuousFit fit = new EfficientContinuousFit(POINTS);
		// 1.5 is the x of the third point, index 2. 7.5 lies past the last point at 7, which gives
		// -1.
		assertEquals(2, fit.getIndex(1.5));
		assertEquals(-1, fit.getIndex(7.5));
		// the exact integral of the line from its first point
		DoubleUnaryOperator primitive = t -> {
			double sum = 0;
			// Sums trapezoids of each segment starting left of t, cutting the last one at t. This
			// is exact because the line is linear on each segment.
			for (int i = 0; i + 1 < POINTS.size() && POINTS.get(i).x() < t; i++) {
				double right = Math.min(t, POINTS.get(i + 1).x());
				sum += (line(POINTS.get(i).x()) + line(right)) / 2 * (right - POINTS.get(i).x());
			}
			return sum;
		};
		for (double x : new double[] { 2, 3.2, 4.9 }) {
			double h = 1.3;
			assertEquals(smoothed(EfficientContinuousFitTest::line, x, h), fit.valueAt(x, h), 1e-6, "value at " + x);
			assertEquals(smoothed(t -> (line(t + 1e-5) - line(t - 1e-5)) / 2e-5, x, h), fit.derivativeAt(x, h), 1e-3,
					"derivative at " + x);
			assertEquals(smoothed(primitive, x, h), fit.primitiveAt(x, h), 1e-5, "primitive at " + x);
		}
		// With h = 1 the window around 6.5 reaches past the last point at 7, and the fit returns
		// exactly 0 there.
		assertEquals(0.0, fit.valueAt(6.5, 1), 0.0);
	}
}
