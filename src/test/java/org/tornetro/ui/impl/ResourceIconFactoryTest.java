/*
 * Checks icon loading by painting each icon into a transparent ARGB image and counting the pixels
 * with a non-zero alpha. One icon is found as a resource by size category, folder and name; a name
 * with no resource should give a blank icon of the category's size.
 */
package org.tornetro.ui.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;

import javax.swing.Icon;

import org.junit.jupiter.api.Test;
import org.tornetro.ui.IconFactory;

import com.norratro.pcr.icons.PCRIcons;

class ResourceIconFactoryTest {

	private static int opaquePixels(Icon icon) {
		BufferedImage image = new BufferedImage(icon.getIconWidth(), icon.getIconHeight(),
				BufferedImage.TYPE_INT_ARGB);
		icon.paintIcon(null, image.getGraphics(), 0, 0);
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// The unsigned shift keeps only the top byte of the ARGB value, the alpha. Any
				// non-zero result is a pixel the icon painted.
				if ((image.getRGB(x, y) >>> 24) != 0) {
					n++;
				}
			}
		}
		return n;
	}

	@Test
	void iconLoadsFromResourcesBySizeCategoryAndName() {
		// small/test/red-square.png beside this class: a red 8 by 8 square in 16 by 16 pixels
		IconFactory factory = new ResourceIconFactory(ResourceIconFactoryTest.class);
		Icon icon = factory.getIcon(IconFactory.IconSize.SMALL, "test", "red-square");
		assertEquals(16, icon.getIconWidth());
		assertEquals(64, opaquePixels(icon));
	}

	@Test
	void missingIconIsBlankAtItsSize() {
		Icon icon = PCRIcons.getIcon(IconFactory.IconSize.LARGE, "actions", "no-such-icon");
		// LARGE is expected to be 48 pixels square, even though nothing was found to paint.
		assertEquals(48, icon.getIconWidth());
		assertEquals(48, icon.getIconHeight());
		assertEquals(0, opaquePixels(icon));
	}
}
