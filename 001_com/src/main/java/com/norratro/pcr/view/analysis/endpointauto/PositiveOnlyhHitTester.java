/*
 * Finds the scatter series closest to a click on the graph. Series with a negative id are skipped.
 * For each remaining series it measures the pixel distance from the click to every line segment
 * and every point, and it keeps the nearest series. It reports a hit only if that distance is
 * below 20; the transform comes from the source's settings, and the other parameters are ignored.
 */
package com.norratro.pcr.view.analysis.endpointauto;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.HitTest;
import org.tornetro.graph.HitTester;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterGraphDataSource;
import org.tornetro.graph.scatter.ScatterGraphUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Hit tester that only considers scatter data with non-negative ids
 * 
 * 
 */
class PositiveOnlyhHitTester implements HitTester<ScatterData> {
	/**
	 * The maximum distance, in the pixel space of the converted lines and points, at which a click
	 * still counts as a hit.
	 */
	private static final int THRESHOLD = 20;
	private final ScatterGraphDataSource source;
	
	PositiveOnlyhHitTester(ScatterGraphDataSource source) {
		this.source = source;
	}
	
	@Override
	public HitTest<ScatterData> test(
			@SuppressWarnings("unused") Vec transformOxy,
			Vec clickPoint, 
			@SuppressWarnings("unused") Vec transformScale, 
			@SuppressWarnings("unused") int width, 
			@SuppressWarnings("unused") int height) {
		DataSpaceTransform dst = source.settings().get();
		
		double bestDistance = Double.MAX_VALUE;
		ScatterData bestData = null;
		
		for (ScatterData data : source.value().get()) {
			// Ignore killed stuff
			if (data.id().intValue() < 0) {
				continue;
			}
			
			// First try the lines
			for (Vec lineVec : ScatterGraphUtils.linesInPixels(data, dst)) {
				// Each line vector holds x1, y1, x2 and y2 for one segment.
				Vec p1 = Vecs.xy(lineVec.val(0), lineVec.val(1));
				Vec p2 = Vecs.xy(lineVec.val(2), lineVec.val(3));
				
				double dist = Vecs.distanceToSegmentRobust(p1, p2, clickPoint);
				// A strict comparison means that on equal distances the series met first keeps the
				// hit.
				if (dist < bestDistance) {
					bestDistance = dist;
					bestData = data;
				}
			}
			
			// Then try the points
			for (Vec v : ScatterGraphUtils.pointsInPixels(data, dst)) {
				double dist = Vecs.distance(v, clickPoint);

				if (dist < bestDistance) {
					bestDistance = dist;
					bestData = data;
				}
			}
		}
		
		// If we found anything close enough, return the best
		if (bestData != null && bestDistance < THRESHOLD) {
			return HitTest.hit(bestData);
		} else {
			return HitTest.miss();
		}
	}
}
