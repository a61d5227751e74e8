/*
 * Drives a vertical zoom box through press, drag and release on a 240 by 180 graph with insets of
 * 10, 40, 30 and 10 and axes fixed at 0..100 and 0..10. Afterwards the graph must be zoomed, with
 * only the y range narrowed to the dragged span.
 */
package org.tornetro.graph;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Insets;

import org.junit.jupiter.api.Test;
import org.tornetro.graph.box.BoxDirection;
import org.tornetro.graph.box.BoxHandler;
import org.tornetro.properties.immutable.impl.PropImmutable;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class GeneralGraphActionsTest {

	@Test
	void verticalZoomBoxZoomsYAndKeepsTheXRange() {
		GraphSettings settings = new GraphSettings(new Insets(10, 40, 30, 10));
		settings.width().set(240);
		settings.height().set(180);
		settings.xAxis().get().setLimits(0, 100, false);
		settings.yAxis().get().setLimits(0, 10, false);
		BoxHandler box = new BoxHandler(GeneralGraphActions.zoom(PropImmutable.editable(GraphSettings.class, "settings", settings)),
				BoxDirection.VERTICAL, 1);

		// The box runs from data (30, 8) to (70, 2); being vertical it should give y 2..8 while x
		// stays 0..100, and the looser 0.1 tolerance on y allows for the positions passing through
		// pixels.
		Vec from = settings.dataToPixel(Vecs.xy(30, 8));
		Vec to = settings.dataToPixel(Vecs.xy(70, 2));
		box.press(from, from, Vecs.xy(30, 8), 1, 0);
		box.drag(from, to, Vecs.xy(70, 2), 1, 0);
		box.release(from, to, Vecs.xy(70, 2), 1, 0);

		assertTrue(settings.zoomed().get());
		assertEquals(0, settings.xAxis().get().zoomedMin().get(), 1e-9);
		assertEquals(100, settings.xAxis().get().zoomedMax().get(), 1e-9);
		assertEquals(2, settings.yAxis().get().zoomedMin().get(), 0.1);
		assertEquals(8, settings.yAxis().get().zoomedMax().get(), 0.1);
	}
}
