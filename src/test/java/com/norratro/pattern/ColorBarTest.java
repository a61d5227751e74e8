/*
 * Paints a ColorBar made only from a number format and a range prop, with no map list, into an
 * off-screen image; the test passes if painting throws nothing.
 */
package com.norratro.pattern;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.DecimalFormat;

import javax.swing.JComponent;

import org.junit.jupiter.api.Test;
import org.tornetro.system.Props;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

class ColorBarTest {

	/** A bar made without a list of maps, painted before a map is set */
	@Test
	void barWithItsDefaultMapPaints() {
		ColorBar bar = new ColorBar(new DecimalFormat("#.#"), Props.editable(Vec.class, "range", Vecs.xy(60.0, 90.0)));
		JComponent component = bar.getComponent();
		// The component sits in no laid-out container, so it is given its size here before
		// painting.
		component.setSize(25, 100);
		BufferedImage image = new BufferedImage(25, 100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		component.paint(g);
		g.dispose();
	}

}
