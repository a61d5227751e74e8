/*
 * Paints one red line from (10, 100) to (20, 200) into a 240 by 180 image with insets of 10, 40,
 * 30 and 10 and no fixed limits. It then checks that the axes scaled themselves to the data and
 * that red pixels lie where dataToPixel puts points on the line, and not off it. near looks at the
 * 3 by 3 block around a pixel so that a line landing one pixel off still counts.
 */
package org.tornetro.graph.scatter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.tornetro.graph.GraphSettings;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class ScatterGraphPainterTest {

	/**
	 * @return true if a pixel within one of (x, y) has the colour
	 */
	private static boolean near(BufferedImage img, Vec p, Color c) {
		for (int dx = -1; dx <= 1; dx++) {
			for (int dy = -1; dy <= 1; dy++) {
				// Alpha is masked off on both sides so only the colour is compared.
				if ((img.getRGB(p.u() + dx, p.v() + dy) & 0xFFFFFF) == (c.getRGB() & 0xFFFFFF)) {
					return true;
				}
			}
		}
		return false;
	}

	@Test
	void seriesIsPaintedWhereTheAutoscaledAxesPutIt() {
		GraphSettings settings = new GraphSettings(new Insets(10, 40, 30, 10));
		settings.width().set(240);
		settings.height().set(180);
		ScatterData series = ScatterDataDefault.line(0, Arrays.asList(Vecs.xy(10, 100), Vecs.xy(20, 200)), Color.red);

		BufferedImage img = new BufferedImage(240, 180, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// Painting is what sets the axes' actual limits read below.
		ScatterGraphPainter.paint(g, settings, Collections.singletonList(series), null);
		g.dispose();

		// The axes span the data, so the ends of the line lie on the corners of the data area
		assertEquals(10, settings.xAxis().get().actualMin(), 1e-9);
		assertEquals(20, settings.xAxis().get().actualMax(), 1e-9);
		assertEquals(200, settings.yAxis().get().actualMax(), 1e-9);
		Vec middle = settings.dataToPixel(Vecs.xy(15, 150));
		// The data width is 240 - 40 - 10 = 190 and x 15 is halfway from 10 to 20, giving 40 + 95;
		// the data height is 180 - 10 - 30 = 140 and y 150 is halfway, giving 10 + 70.
		assertEquals(40 + 95, middle.x(), 1e-9);
		assertEquals(10 + 70, middle.y(), 1e-9);
		assertTrue(near(img, middle, Color.red));
		// (12, 120) also lies on the line y = 10x, so it must be red as well.
		assertTrue(near(img, settings.dataToPixel(Vecs.xy(12, 120)), Color.red));
		// Off the line the data area stays white
		assertNotEquals(Color.red.getRGB(), img.getRGB(middle.u(), middle.v() - 30));
		// (15, 120) is 30 data units below the line at x 15, so no red may appear within a pixel
		// of it.
		assertFalse(near(img, settings.dataToPixel(Vecs.xy(15, 120)), Color.red));
	}
}
