package org.tornetro.graph.generic.scatter;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import org.tornetro.graph.generic.DataAreaRenderer;
import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.graph.generic.GraphSettings;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.TextRenderer;
import org.tornetro.vector.Vec;

/**
 * <p>
 * Renderer that uses an existing other renderer as a tooltip.
 * </p>
 * 
 * <p>
 * The series itself is highlighted by drawing it with a wide,
 * translucent stroke in a Rectangle the same size as the graph
 * data area.
 * </p>
 * 
 */
public class ScatterGraphTooltipRenderer<T extends Comparable<T>> implements DataAreaRenderer<ScatterData<T>>
{
	private final GraphSettings<T> settings;
	private final Renderer<ScatterData<T>> renderer;

	/**
	 * @param renderer the renderer to use for the tooltip
	 * @param settings for the graph
	 */
	public ScatterGraphTooltipRenderer(Renderer<ScatterData<T>> renderer, GraphSettings<T> settings)
	{
		this.renderer = renderer;
		this.settings = settings;
	}

	@Override
	public Rectangle getBounds(Graphics2D g, Rectangle dataArea, Vec pixel, ScatterData<T> data)
	{
		Dimension dim = renderer.getBounds(g, data);
		// Centres the tooltip horizontally on the pixel and lifts it 16px above the point, then
		// keeps it inside the data area.
		Rectangle r = new Rectangle(pixel.u() - dim.width / 2, pixel.v() - dim.height - 16, dim.width, dim.height);
		
		return GraphPainterUtils.clipToData(r, dataArea);
	}

	@Override
	public void render(Graphics2D g, Rectangle dataArea, Rectangle renderArea, ScatterData<T> data)
	{
		// Paint the data into the data area
		Shape oldClip = g.getClip();
		// Clip is in data-area-local coordinates starting at 0,0, so the highlight cannot spill
		// past the data area.
		g.setClip(0, 0, (int) dataArea.getWidth(), (int) dataArea.getHeight());
		paintData(g, dataArea, data);
		// The old clip is restored before translating, so the tooltip renderer is not confined to
		// the data area.
		g.setClip(oldClip);
		// The translation is not undone here, so the caller's Graphics2D is left shifted by the
		// render area origin.
		g.translate(renderArea.x, renderArea.y);
		renderer.paint(g, renderArea.getSize(), data);
	}

	private void paintData(Graphics2D g, Rectangle dataArea, ScatterData<T> data)
	{
		Stroke oldStroke = g.getStroke();
		float pointSize = 5f;
		g.setStroke(new BasicStroke(pointSize, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0f));		
		// Alpha 155 of 255 keeps the wide highlight stroke translucent over the graph underneath.
		g.setColor(new Color(data.color().getRed(), data.color().getGreen(), data.color().getBlue(), 155));
		Rectangle2D area = new Rectangle2D.Double(0,0,dataArea.width,dataArea.height);
		ScatterGraphPainter.paintSeries(g, area, settings, data);
		g.setStroke(oldStroke);
	}

	@Override
	public boolean shouldRender(ScatterData<T> data)
	{
		return renderer.shouldRender(data);
	}

	@Override
	public Map<String, String> getRenderedData(ScatterData<T> data)
	{
		// Only text renderers can report the data they render; other renderers yield null.
		if(renderer instanceof TextRenderer)
		{
			return ((TextRenderer<ScatterData<T>>)renderer).getRenderedData(data);
		}else
		{
			return null;
		}
	}
	
}
