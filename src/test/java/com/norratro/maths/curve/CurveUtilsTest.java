/*
 * Checks CurveUtils on small exact curves: means over index and value intervals, subtracting a
 * linear fit, finite differences, interpolation, crossings and two-point normalisation.
 */
package com.norratro.maths.curve;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.maths.interval.IntervalDefault;
import com.norratro.maths.interval.integer.IntegerIntervalDefault;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class CurveUtilsTest {

	/** y = 1 + 2x at x = 0..5 */
	private static final List<Vec> CURVE = Arrays.asList(Vecs.xy(0, 1), Vecs.xy(1, 3), Vecs.xy(2, 5),
			Vecs.xy(3, 7), Vecs.xy(4, 9), Vecs.xy(5, 11));

	@Test
	void meanInIndexInterval() {
		// indices 1, 2, 3
		assertEquals(5.0, CurveUtils.findMeanInIndexInterval(CURVE, 1, new IntegerIntervalDefault(1, 3)), 1e-12);
		// Without an interval the mean covers every y: 36 / 6 = 6.
		assertEquals(6.0, CurveUtils.findMeanInIndexInterval(CURVE, 1), 1e-12);
	}

	/**
	 * Only x = 4 and 5 fall in [3.5, 5], so the mean of their y values, 9 and 11, is 10.
	 */
	@Test
	void meanInValueIntervalSelectsByTheOtherComponent() {
		// points with 3.5 <= x <= 5
		assertEquals(10.0, CurveUtils.findMeanInValueInterval(CURVE, 1, 0, new IntervalDefault(3.5, 5)), 1e-12);
	}

	@Test
	void meanOfAnEmptyIntervalThrows() {
		// No x lies in [6, 7], so there is nothing to average.
		assertThrows(IllegalArgumentException.class,
				() -> CurveUtils.findMeanInValueInterval(CURVE, 1, 0, new IntervalDefault(6, 7)));
	}

	@Test
	void subtractLinearRegressionLeavesTheResidue() {
		// The curve lies exactly on a line, so every residual y is 0 while x is kept.
		List<Vec> flat = CurveUtils.subtractLinearRegression(CURVE, 1, 2);
		for (int i = 0; i < CURVE.size(); i++) {
			assertEquals(CURVE.get(i).x(), flat.get(i).x(), 1e-12);
			assertEquals(0.0, flat.get(i).y(), 1e-12);
		}
	}

	@Test
	void differentiateUsesCentralDifferencesInsideAndOneSidedAtTheEnds() {
		// y = x^2 at x = 0, 1, 3, 4
		List<Vec> d = CurveUtils.differentiate(Arrays.asList(Vecs.xy(0, 0), Vecs.xy(1, 1), Vecs.xy(3, 9), Vecs.xy(4, 16)));
		// The ends use one-sided differences, (1 - 0) / 1 = 1 and (16 - 9) / 1 = 7. The inside
		// points use central differences, (9 - 0) / 3 = 3 and (16 - 1) / 3 = 5.
		assertEquals(Arrays.asList(1.0, 3.0, 5.0, 7.0), CurveUtils.extractComponent(d, 1));
		assertEquals(Arrays.asList(0.0, 1.0, 3.0, 4.0), CurveUtils.extractComponent(d, 0));
	}

	@Test
	void interpolationClampsOrExtrapolatesAtTheEnds() {
		List<Vec> curve = Arrays.asList(Vecs.xy(1, 10), Vecs.xy(2, 20), Vecs.xy(4, 0));
		// At 1.5, halfway from 10 to 20, the value is 15. At 3, halfway from 20 to 0, it is 10. At
		// 0, below the first x, it is clamped to 10.
		assertEquals(15.0, CurveUtils.interpolate(curve, 0, 1.5).y(), 1e-12);
		assertEquals(10.0, CurveUtils.interpolate(curve, 0, 3).y(), 1e-12);
		assertEquals(10.0, CurveUtils.interpolate(curve, 0, 0).y(), 1e-12);
		assertEquals(10.0, CurveUtils.interpolate(new double[] { 1, 2, 4 }, new double[] { 10, 20, 0 }, 3), 1e-12);
		assertEquals(10.0, CurveUtils.lerp(curve, 3), 1e-12);
		// These overloads extrapolate the end segments instead: at 0 the first segment (slope 10)
		// gives 10 - 10 = 0, and at 5 the last segment (slope -10) gives 0 - 10 = -10.
		assertEquals(0.0, CurveUtils.interpolate(curve, 0), 1e-12);
		assertEquals(-10.0, CurveUtils.interpolate(curve, 5), 1e-12);
	}

	@Test
	void crossingAndTwoPointNormalisation() {
		// the line y = 1 + 2x crosses 4 at x = 1.5
		Vec crossing = CurveUtils.findCrossing(CURVE, new IntervalDefault(0, 5), 4);
		assertEquals(1.5, crossing.x(), 1e-12);
		// Over [2, 5] y starts at 5, already above 4, so no crossing is found.
		assertNull(CurveUtils.findCrossing(CURVE, new IntervalDefault(2, 5), 4));
		// the means over x in [0,1] and [4,5] give the line itself, so every point normalises to 1
		List<Vec> normed = CurveUtils.twoPointNormalisation(CURVE, new IntervalDefault(0, 1), new IntervalDefault(4, 5), false);
		for (Vec v : normed) {
			assertEquals(1.0, v.y(), 1e-12);
		}
	}
}
