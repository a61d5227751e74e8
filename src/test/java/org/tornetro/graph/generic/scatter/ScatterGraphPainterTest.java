/*
 * Paints a one-line scatter graph into a 240 by 180 image with the y axis's major tick labels
 * hidden, and checks that the painter still returns a result.
 */
package org.tornetro.graph.generic.scatter;

import static org.junit.jupiter.api.Assertions.assertNotNull;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.vector.Vecs;

class ScatterGraphPainterTest
{
	@Test
	void graphWithHiddenYLabelsIsLaidOut()
	{
		GraphSettings<Integer> settings = new GraphSettings<Integer>();
		settings.width().set(240);
		settings.height().set(180);
		// Only the y axis's major tick labels are hidden; every other style keeps its default.
		settings.yStyle().get().majorTickStyle().get().labelVisible().set(false);
		TreeMap<Integer, List<ScatterData<Integer>>> data = new TreeMap<Integer, List<ScatterData<Integer>>>();
		data.put(0, Arrays.asList(ScatterDataDefault.line(0, Arrays.asList(Vecs.xy(10, 100), Vecs.xy(20, 200)), Color.red)));

		BufferedImage img = new BufferedImage(240, 180, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		// The two trailing arguments are null, and a non-null return is the only thing checked.
		assertNotNull(ScatterGraphPainter.paint(g, settings, data, null, null));
		g.dispose();
	}
}
