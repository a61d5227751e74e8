/*
 * Checks how IntervalDefault treats inclusive and exclusive ends in intersection, bounding,
 * containment and comparison, and checks its limiting of values and its interval arithmetic. The
 * two-argument constructor gives a closed interval, and the four-argument one sets whether each
 * end is inclusive.
 */
package com.norratro.maths.interval;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.maths.interval.Interval.LimitMethod;

import org.junit.jupiter.api.Test;

class IntervalTest {

	private static final Interval CLOSED = new IntervalDefault(0, 1);
	private static final Interval OPEN = new IntervalDefault(0, 1, false, false);

	@Test
	void intersectionHonoursInclusivity() {
		// The closed interval shares the single point 1 with [1, 2], which counts as intersecting;
		// the open one excludes it.
		assertTrue(CLOSED.intersects(new IntervalDefault(1, 2)));
		assertFalse(OPEN.intersects(new IntervalDefault(1, 2)));
		assertNull(OPEN.intersection(new IntervalDefault(1, 2)));
		// [−1, 0.5] ∩ (0, 1) is (0, 0.5]: each end takes its value and its inclusivity from the
		// tighter of the two bounds.
		Interval i = new IntervalDefault(-1, 0.5).intersection(OPEN);
		assertEquals(0.0, i.getMinimum().getValue());
		assertEquals(0.5, i.getMaximum().getValue());
		assertFalse(i.getMinimum().isInclusive());
		assertTrue(i.getMaximum().isInclusive());
		// The bounding interval [−1, 1) takes each end from the wider operand, and its open
		// maximum comes from OPEN.
		Interval b = new IntervalDefault(-1, 0.5).boundingInterval(OPEN);
		assertEquals(-1.0, b.getMinimum().getValue());
		assertEquals(1.0, b.getMaximum().getValue());
		assertFalse(b.getMaximum().isInclusive());
	}

	@Test
	void containmentHonoursInclusivity() {
		assertTrue(CLOSED.contains(OPEN));
		assertFalse(OPEN.contains(CLOSED));
		assertTrue(OPEN.isContainedBy(CLOSED));
		assertTrue(CLOSED.containsValue(1));
		assertFalse(OPEN.containsValue(1));
		// compareValue gives −1 below the interval, 1 above it and 0 inside; the excluded ends 0
		// and 1 count as outside.
		assertEquals(-1, OPEN.compareValue(0));
		assertEquals(1, OPEN.compareValue(1));
		assertEquals(0, OPEN.compareValue(0.5));
	}

	@Test
	void limitValue() {
		Interval i = new IntervalDefault(5, 9);
		assertEquals(9.0, i.limitValue(12, LimitMethod.CLIP_LIMIT), 1e-12);
		assertEquals(5.0, i.limitValue(1, LimitMethod.CLIP_LIMIT), 1e-12);
		// WRAP shifts by the width 4 of [5, 9]: 4.2 + 4 = 8.2 and 10 − 4 = 6.
		assertEquals(8.2, i.limitValue(4.2, LimitMethod.WRAP_LIMIT), 1e-12);
		assertEquals(6.0, i.limitValue(10, LimitMethod.WRAP_LIMIT), 1e-12);
		Interval ten = new IntervalDefault(0, 10);
		// MIRROR reflects at each end, which repeats every 20 on [0, 10]: 23 → 3, 13 → 20 − 13 =
		// 7, −3 → 3, −13 → 7.
		assertEquals(3.0, ten.limitValue(23, LimitMethod.MIRROR_LIMIT), 1e-12);
		assertEquals(7.0, ten.limitValue(13, LimitMethod.MIRROR_LIMIT), 1e-12);
		assertEquals(3.0, ten.limitValue(-3, LimitMethod.MIRROR_LIMIT), 1e-12);
		assertEquals(7.0, ten.limitValue(-13, LimitMethod.MIRROR_LIMIT), 1e-12);
	}

	@Test
	void arithmetic() {
		Interval sum = new IntervalDefault(1, 3).arithmeticAdd(new IntervalDefault(0, 2));
		assertEquals(1.0, sum.getMinimum().getValue());
		assertEquals(5.0, sum.getMaximum().getValue());
		// Subtraction pairs opposite ends: the minimum is 1 − 2 = −1 and the maximum is 3 − 0 = 3.
		Interval diff = new IntervalDefault(1, 3).arithmeticSubtract(new IntervalDefault(0, 2));
		assertEquals(-1.0, diff.getMinimum().getValue());
		assertEquals(3.0, diff.getMaximum().getValue());
	}
}
