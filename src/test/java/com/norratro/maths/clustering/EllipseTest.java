package com.norratro.maths.clustering;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;
import org.tornetro.vector.Vecs;

/**
 * Checks containment, area, self-similarity and overlap on an ellipse tilted by 45 degrees.
 */
class EllipseTest {

	/** Centre (1, 1), long axis of length 2 along the diagonal, short axis of length 1 across it. */
	private static Ellipse tilted() {
		Ellipse e = new Ellipse();
		e.setCenter(Vecs.xy(1, 1));
		double s = Math.sqrt(0.5);
		// The second axis given has length 2 and is the one v1 returns, and an area of 2π = π·2·1
		// shows that the axes are semi-axes.
		e.setAxes(Vecs.xy(-s, s), Vecs.xy(2 * s, 2 * s));
		return e;
	}

	@Test
	void insideFollowsTheTiltedAxes() {
		Ellipse e = tilted();
		assertEquals(2.0, Vecs.length(e.v1().get()), 1e-12);
		assertTrue(e.inside(Vecs.xy(2.4, 2.4)));
		assertFalse(e.inside(Vecs.xy(2.5, 0.5)));
		// Across the diagonal, (1.6, 0.4) lies 0.85 from the centre and (1.8, 0.2) lies 1.13 from
		// it, on either side of the short semi-axis of 1.
		assertTrue(e.inside(Vecs.xy(1.6, 0.4)));
		assertFalse(e.inside(Vecs.xy(1.8, 0.2)));
		assertEquals(2 * Math.PI, e.area(), 1e-12);
		assertEquals(1.0, e.similarity(tilted()), 1e-12);
	}

	@Test
	void overlap() {
		Ellipse far = new Ellipse();
		far.setCenter(Vecs.xy(4, 0));
		far.setAxes(Vecs.xy(1, 0), Vecs.xy(0, 1));
		assertFalse(tilted().overlapWith(far));
		far.setCenter(Vecs.xy(3, 3));
		assertTrue(tilted().overlapWith(far));
	}
}
