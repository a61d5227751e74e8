/*
 * Exercises a page stack that gets its graphics from a supplied factory. Sub-pages draw through
 * the graphics of the page they sit on and are left out of the page count and iteration. A second
 * test covers HTML rendering, which moves a page's drawing origin downward by the height of each
 * block.
 */
package org.tornetro.io.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

public class PagesTest {

	@Test
	public void subPagesDrawOnTheirPageUntilDiscarded() {
		Pages pages = new Pages(() -> new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics());
		// A 600 by 800 page with margin 20 gives a width of 600 - 2 * 20 = 560 and a lower bound
		// of 800 - 20 = 780, as asserted below.
		pages.setDefaultPageSettings(600, 800, 20);
		pages.newPage();
		Page first = pages.currentPage();
		assertEquals(560, first.getWidth());
		assertEquals(780, first.getYMax());

		// The sub-page's height of Integer.MAX_VALUE is expected back unchanged as its YMax, and
		// its centre x at 100 + 200 / 2 = 200.
		Page sub = pages.newSubPage(new Rectangle(100, 50, 200, Integer.MAX_VALUE));
		assertSame(first.getGraphics(), pages.peek());
		assertSame(first, pages.currentRealPage());
		assertEquals(Integer.MAX_VALUE, sub.getYMax());
		assertEquals(200, pages.currentPage().getXCenter());

		pages.discardCurrentPage();
		assertSame(first, pages.currentPage());
		pages.newPage();

		List<Page> all = new ArrayList<Page>();
		for (Page p : pages) {
			all.add(p);
		}
		assertEquals(2, pages.nPages());
		assertEquals(2, all.size());
		assertFalse(all.contains(sub));
	}

	@Test
	public void renderedHtmlMovesTheDrawingPositionBelowIt() {
		Graphics2D g = new BufferedImage(10, 10, BufferedImage.TYPE_INT_RGB).createGraphics();
		Page page = new Page(g);
		page.renderHTML("<html>one<br>two</html>", 300);
		// After one block, the translation alone measures that block's height, so two identical
		// blocks must give exactly twice it.
		double oneBlock = g.getTransform().getTranslateY();
		page.renderHTML("<html>one<br>two</html>", 300);

		assertEquals(2 * oneBlock, g.getTransform().getTranslateY());
		assertFalse(oneBlock <= 0);
	}
}
