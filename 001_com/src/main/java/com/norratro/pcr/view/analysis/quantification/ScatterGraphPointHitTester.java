/*
 * Finds the scatter series lying nearest a query position, for tooltip lookup. Each series from
 * the data source has its points converted to pixel coordinates using the source's current
 * transform. The series that owns the single closest pixel point is kept, and it counts as a hit
 * only if that distance is under the threshold.
 */
package com.norratro.pcr.view.analysis.quantification;

import java.util.List;

import org.tornetro.collection.CList;
import org.tornetro.graph.generic.DataSpaceTransform;
import org.tornetro.graph.HitTest;
import org.tornetro.graph.HitTester;
import org.tornetro.graph.scatter.ScatterData;
import org.tornetro.graph.scatter.ScatterGraphDataSource;
import org.tornetro.graph.scatter.ScatterGraphUtils;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Hit tester for 2D scatter graph where hits on "point" are relatively strictly defined
 *
 */
class ScatterGraphPointHitTester implements HitTester<ScatterData>
{
	
	/** 
	 * Threshold Euclidean pixel distance for a hit
	 */
	private static final int THRESHOLD = 20;
	
	/** The data source */
	private final ScatterGraphDataSource source;
	
	ScatterGraphPointHitTester(ScatterGraphDataSource source)
	{
		this.source = source;
	}

	/**
	 * @see org.tornetro.graph.HitTester#test(org.tornetro.vector.Vec, org.tornetro.vector.Vec, org.tornetro.vector.Vec, int, int)
	 */
	@Override
	public HitTest<ScatterData> test(Vec point, Vec rectX, Vec rectY, int xPixels, int yPixels) 
	{
		DataSpaceTransform transform = source.settings().get();
		ScatterData bestHit = null;
		double bestDist = Double.MAX_VALUE;
		// With no series or no points, bestHit stays null and the method returns a miss.
		for(ScatterData sd : source.value().get())
		{
			Iterable<Vec> pixels = ScatterGraphUtils.pointsInPixels(sd, transform);
			for(Vec pix : pixels)
			{
				double dist = Vecs.distance(pix, rectX);
				// The comparison is strict, so on a tie the series found first keeps the hit.
				if(dist < bestDist)
				{
					bestDist = dist;
					bestHit = sd;
				}
			}
		}
		
		// Example: a closest point 19.5 pixels away is a hit; one 20.0 pixels away is a miss.
		if(bestHit != null && bestDist < THRESHOLD)
		{
			return HitTest.hit(bestHit);
		}
		else
		{
			return HitTest.miss();
		}
	}

	
}
