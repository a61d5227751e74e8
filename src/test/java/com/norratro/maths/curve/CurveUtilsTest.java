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
		assertEquals(6.0, CurveUtils.findMeanInIndexInterval(CURVE, 1), 1e-12);
	}

	@Test
	void meanInValueIntervalSelectsByTheOtherComponent() {
		// points with 3.5 <= x <= 5
		assertEquals(10.0, CurveUtils.findMeanInValueInterval(CURVE, 1, 0, new IntervalDefault(3.5, 5)), 1e-12);
	}

	@Test
	void meanOfAnEmptyIntervalThrows() {
		assertThrows(IllegalArgumentException.class,
				() -> CurveUtils.findMeanInValueInterval(CURVE, 1, 0, new IntervalDefault(6, 7)));
	}

	@Test
	void subtractLinearRegressionLeavesTheResidue() {
		List<Vec> flat = CurveUtils.subtractLinearRegression(CURVE, 1, 2);
		for (int i = 0; i < CURVE.size(); i++) {
			assertEquals(CURVE.get(i).x(), flat.get(i).x(), 1e-12);
			assertEquals(0.0, flat.get(i).y(), 1e-12);
		}
	}
}
