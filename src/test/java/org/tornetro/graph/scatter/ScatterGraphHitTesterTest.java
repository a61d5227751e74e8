/*
 * Builds a 240 by 180 graph with both axes fixed at 0..10 and two single-point series, blue at (2,
 * 3) with id 1 and red at (8, 7) with id 2. The hit tester, working over the data source, must
 * return the red series itself for a mouse at its point, and no hit for a mouse halfway between
 * the two.
 */
package org.tornetro.graph.scatter;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Insets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.HitTest;
import org.tornetro.system.Props;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class ScatterGraphHitTesterTest {

	@Test
	void hitAtAPointFindsItsSeriesAndFarAwayMisses() {
		GraphSettings settings = new GraphSettings(new Insets(10, 40, 30, 10));
		settings.width().set(240);
		settings.height().set(180);
		settings.xAxis().get().setLimits(0, 10, false);
		settings.yAxis().get().setLimits(0, 10, false);
		ScatterData a = ScatterDataDefault.points(1, Arrays.asList(Vecs.xy(2, 3)), Color.blue, ScatterDataDefault.DEFAULT_STAMP);
		ScatterData b = ScatterDataDefault.points(2, Arrays.asList(Vecs.xy(8, 7)), Color.red, ScatterDataDefault.DEFAULT_STAMP);
		// The series list is given directly to the data source, which the tester then reads from.
		ScatterGraphDataSourceDefault source = new ScatterGraphDataSourceDefault(settings,
				Props.editableList(ScatterData.class, "value", new CListDefault<ScatterData>(Arrays.asList(a, b))));
		ScatterGraphHitTester tester = new ScatterGraphHitTester(source);

		// The mouse is given in pixels of the graph and in data space
		Vec data = Vecs.xy(8, 7);
		Vec pixel = settings.dataToPixel(data);
		// The first two positions differ by (3, -2) pixels, and the hit must still be b itself,
		// not a copy of it.
		HitTest<ScatterData> hit = tester.test(pixel, Vecs.translateXY(pixel, 3, -2), data, 240, 180);
		assertTrue(hit.hit());
		assertSame(b, hit.value());

		// Data (5, 5) is √(3² + 2²) = √13 ≈ 3.6 data units from each point, so no series should be
		// hit there.
		Vec between = settings.dataToPixel(Vecs.xy(5, 5));
		assertFalse(tester.test(between, between, Vecs.xy(5, 5), 240, 180).hit());
	}
}
