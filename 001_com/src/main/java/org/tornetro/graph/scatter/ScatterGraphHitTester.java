package org.tornetro.graph.scatter;

import org.tornetro.collection.CList;
import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.HitTest;
import org.tornetro.graph.HitTester;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * {@link HitTester} for {@link ScatterGraphDataSource}
 */
class ScatterGraphHitTester implements HitTester<ScatterData> {

	/*
	 * Maximum distance from actual data which will be considered a hit.
	 */
	private static final int THRESHOLD = 20;
	
	private final ScatterGraphDataSource source;
	
	/**
	 * @param source
	 */
	ScatterGraphHitTester(ScatterGraphDataSource source) {
		this.source = source;
	}
	
	@Override
	public HitTest<ScatterData> test(Vec ll, Vec ur, Vec loc, int w, int h) {
		DataSpaceTransform dst = source.settings().get();
		// Smallest pixel distance found over every segment and point of every series. Ties keep
		// the earlier series.
		double closest = Double.MAX_VALUE;
		ScatterData closestD = null;
		// Find closest
		for (ScatterData d : source.value().get()) {
			// Lines
			for (Vec l : ScatterGraphUtils.linesInPixels(d, dst)) {
				// Define a line in pixel coordinates
				Vec pFrom = Vecs.xy(l.val(0), l.val(1));
				// Each line from linesInPixels packs one segment as four values: x and y of the
				// start, then x and y of the end.
				Vec pTo = Vecs.xy(l.val(2), l.val(3));
				// Update closest
				double dist = Vecs.distanceToSegment(pFrom, pTo, ur);
				if (dist < closest) {
					closest = dist;
					closestD = d;
				}
			}
			// Points
			for (Vec pPx : ScatterGraphUtils.pointsInPixels(d, dst)) {
				double dist = Vecs.distance(pPx, ur);
				if (dist < closest) {
					closest = dist;
					closestD = d;
				}
			}
		}
		// A hit needs the nearest segment or point strictly within THRESHOLD pixels. With no data,
		// closestD stays null and the result is a miss.
		if ((closestD != null) && closest < THRESHOLD) {
			return HitTest.hit(closestD);
		} else {
			return HitTest.miss();
		}
		
	}

}
