/*
 * Picks the series drawn closest to the mouse in screen pixels. It goes through every series in
 * the source's map in key order. For each one it measures the distance to each of its line
 * segments and points, keeping the single smallest distance overall. The result is a hit only if
 * that distance is under 20 pixels, otherwise a miss.
 */
package org.tornetro.graph.generic.scatter;

import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.HitTest;
import org.tornetro.graph.HitTester;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Implementation of hit testing for ScatterGraph
 * 
 * 
 */
class ScatterGraphHitTester<T extends Comparable<T>> implements HitTester<ScatterData<T>>
{

	/**
	 * Hit radius in pixels; a match must be strictly closer than this.
	 */
	private static final int THRESHOLD = 20;

	private final ScatterGraphDataSource<T> source;

	ScatterGraphHitTester(ScatterGraphDataSource<T> source)
	{
		super();
		this.source = source;
	}

	@Override
	public HitTest<ScatterData<T>> test(Vec mouseToPixels, Vec mouseScreen, Vec mouseData, int width, int height)
	{
		DataSpaceTransform dst = source.settings().get();

		double closestDist = Double.MAX_VALUE;
		ScatterData<T> bestMatch = null;
		for (ScatterData<T> sd : ScatterGraphDataMapDefault.iterable(source.value().get()))
		{

			for (Vec v : ScatterGraphUtils.linesInPixels(sd, dst))
			{
				// Each vector packs one segment as (x1, y1, x2, y2) in values 0 to 3.
				double dist = Vecs.distanceToSegmentRobust(Vecs.xy(v.val(0), v.val(1)),
					Vecs.xy(v.val(2), v.val(3)), mouseScreen);
				// The comparison is strict, so on a tie the series met first in key order keeps
				// the match.
				if (dist < closestDist)
				{
					closestDist = dist;
					bestMatch = sd;
				}
			}

			for (Vec v : ScatterGraphUtils.pointsInPixels(sd, dst))
			{
				double dist = Vecs.distance(v, mouseScreen);
				if (dist < closestDist)
				{
					closestDist = dist;
					bestMatch = sd;
				}
			}

		}
		// bestMatch stays null when no series yields any segment or point.
		if (bestMatch != null && (closestDist < THRESHOLD))
		{
			return HitTest.hit(bestMatch);
		}
		return HitTest.miss();
	}

}
