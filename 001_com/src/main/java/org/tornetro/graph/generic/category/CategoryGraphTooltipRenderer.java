/*
 * Draws the tooltip for one hovered or selected bar. getBounds sizes a box from the text renderer,
 * places it 6 pixels below the top of the data area, centres it on the bar and pulls it back
 * inside either edge. render outlines the bar in translucent blue, clipped to the data area, then
 * paints the item text in the target box. getRenderedData passes through only when the renderer is
 * a TextRenderer, and otherwise returns null.
 */
package org.tornetro.graph.generic.category;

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
 * Renders a selected or hovered item for a graph
 * 
 * @param <T>
 */
class CategoryGraphTooltipRenderer<T> implements DataAreaRenderer<ItemAndBounds<T>>
{
	private static final Color HIGHLIGHT_COLOR = new Color(0, 0, 1f, 0.6f);
	private static final BasicStroke HIGHLIGHT_STROKE = new BasicStroke(4);
	
	private final Renderer<CategoryItem<T>> renderer;

	/**
	 * Creates a CategoryGraphTooltipRenderer
	 * 
	 * @param renderer to render item text
	 */
	public CategoryGraphTooltipRenderer(Renderer<CategoryItem<T>> renderer)
	{
		this.renderer = renderer;
	}

	@Override
	public Rectangle getBounds(Graphics2D g, Rectangle dataArea,
			Vec position, ItemAndBounds<T> item)
	{
		Rectangle bar = item.bounds;
		Dimension d = renderer.getBounds(g, item.item);
		
		// top is also the 6-pixel edge margin: a bar centred at 20 with text 100 wide gives x -30,
		// moved to 6; in a 300-wide area, a centre of 280 gives 230, which overflows, so x becomes
		// 194.
		int top = 6;
		int x = (int) bar.getCenterX() - d.width / 2;
		if (x < 0)
		{
			x = top;
		}

		if (x + d.width > (int) dataArea.getWidth())
		{
			x = (int) dataArea.getWidth() - d.width - top;
		}

		return new Rectangle(x, top, d.width, d.height);
	}

	@Override
	public void render(Graphics2D g, Rectangle dataArea,
			Rectangle target, ItemAndBounds<T> item)
	{
		Shape clip = g.getClip();
		// The clip applies only to the bar outline and is restored before the text is painted.
		g.setClip(0, 0, (int) dataArea.getWidth(), (int) dataArea.getHeight());
		paintData(g, dataArea, item);
		g.setClip(clip);

		// The renderer paints relative to the target's corner, and g stays translated after this
		// method returns.
		g.translate(target.x, target.y);
		renderer.paint(g, target.getSize(), item.item);
	}
	
	private void paintData(Graphics2D g, Rectangle dataArea, ItemAndBounds<T> item)
	{
		g.setColor(HIGHLIGHT_COLOR);
		g.setStroke(HIGHLIGHT_STROKE);
		g.draw(item.bounds);
	}

	@Override
	public boolean shouldRender(ItemAndBounds<T> item)
	{
		// Every item gets a tooltip.
		return true;
	}

	@Override
	public Map<String, String> getRenderedData(ItemAndBounds<T> item)
	{
		if (renderer instanceof TextRenderer)
		{
			return ((TextRenderer<CategoryItem<T>>) renderer).getRenderedData(item.item);
		}
		else
			return null;
		
	}

}
