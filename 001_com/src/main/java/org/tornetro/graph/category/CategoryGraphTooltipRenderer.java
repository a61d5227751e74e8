package org.tornetro.graph.category;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.util.Map;

import org.tornetro.graph.generic.DataAreaRenderer;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.TextRenderer;
import org.tornetro.vector.Vec;

/**
 * Renderer for displaying {@link CategoryItem}s on a
 * {@link CategoryGraph}
 */
class CategoryGraphTooltipRenderer implements
		DataAreaRenderer<ItemAndBounds> {

	private static final Color HIGHLIGHT_COLOR = new Color(0, 0, 1f,
			0.6f);
	private static final BasicStroke HIGHLIGHT_STROKE = new BasicStroke(4);

	/**
	 * Renders the actual tooltip, once space has been allocated for it
	 */
	private final Renderer<CategoryItem> renderer;

	/**
	 * @param renderer
	 *            renderer for tooltip
	 */
	public CategoryGraphTooltipRenderer(Renderer<CategoryItem> renderer) {
		this.renderer = renderer;
	}

	/**
	 * The tooltip is centred over the bar, kept 6 pixels from the top and pulled back inside the
	 * left or right edge when it would overflow.
	 */
	@Override
	public Rectangle getBounds(Graphics2D g, Rectangle available,
			Vec value, ItemAndBounds extra) {
		Rectangle rect = extra.bounds;
		Dimension size = renderer.getBounds(g, extra.item);
		int x = (int) rect.getCenterX() - size.width / 2;
		if (x < 0) {
			// Left overflow snaps to 6, not 0, to keep a small margin.
			x = 6;
		}
		if (x + size.width > (int) available.getWidth()) {
			x = (int) available.getWidth() - size.width - 6;
		}

		return new Rectangle(x, 6, size.width, size.height);
	}

	@Override
	public void render(Graphics2D g, Rectangle available, Rectangle actual,
			ItemAndBounds extra) {
		// The highlight is clipped to the whole available area, then the clip is restored before
		// the tooltip is painted.
		Shape orig = g.getClip();
		g.setClip(0, 0, (int) available.getWidth(), (int) available
				.getHeight());
		paintData(g, available, extra);
		g.setClip(orig);

		// Translate g to the area we're going to render into
		g.translate(actual.x, actual.y);
		renderer.paint(g, actual.getSize(), extra.item);
	}

	/**
	 * Outline the bar associated with the extra data
	 * 
	 * @param g
	 * @param available
	 * @param extra
	 */
	private void paintData(Graphics2D g, Rectangle available,
			ItemAndBounds extra) {
		g.setColor(HIGHLIGHT_COLOR);
		g.setStroke(HIGHLIGHT_STROKE);
		g.draw(extra.bounds);
	}

	@Override
	public boolean shouldRender(ItemAndBounds extra) {
		return true;
	}

	@Override
	public Map<String, String> getRenderedData(ItemAndBounds extra) {
		// Only text renderers can report their rendered data; others give null.
		if (renderer instanceof TextRenderer) {
			// Unchecked cast: the generic type of a TextRenderer cannot be tested at run time.
			TextRenderer<CategoryItem> typed = (TextRenderer<CategoryItem>) renderer;
			return typed.getRenderedData(extra.item);
		} else {
			return null;
		}
	}

}
