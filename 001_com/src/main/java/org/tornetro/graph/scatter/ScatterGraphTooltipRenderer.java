package org.tornetro.graph.scatter;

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
import org.tornetro.graph.GraphSettings;
import org.tornetro.graph.Renderer;
import org.tornetro.graph.TextRenderer;
import org.tornetro.vector.Vec;

/**
 * Tooltip renderer for scatter data spaces
 */
public class ScatterGraphTooltipRenderer implements DataAreaRenderer<ScatterData> {

	private final GraphSettings settings;
	
	private final Renderer<ScatterData> renderer;
	
	/**
	 * @param renderer renderer used to draw the tooltip contents
	 * @param settings graph settings used to paint the highlighted series
	 */
	public ScatterGraphTooltipRenderer(Renderer<ScatterData> renderer, GraphSettings settings) {
		this.renderer = renderer;
		this.settings = settings;
	}
	
	@Override
	public Rectangle getBounds(Graphics2D g, Rectangle dataArea, Vec screenPosition, ScatterData data) {
		Dimension d = renderer.getBounds(g, data);
		// The tooltip is centred horizontally on the point and sits 16 pixels above it, then is
		// clipped into the data area. For a 40x20 renderer at (100, 100) the box starts at (80,
		// 64).
		return GraphPainterUtils.clipToData(
			new Rectangle(
					screenPosition.u() - d.width/2, 
					screenPosition.v() - d.height - 16, 
					d.width, d.height), 
					dataArea);
	}

	
	@Override
	public void render(Graphics2D g, Rectangle dataArea, Rectangle rendererArea, ScatterData matchedData) {
		// Preserve the graphs clip
		Shape clip = g.getClip();
		// Apply a new one 
		g.setClip(0, 0, (int) dataArea.getWidth(), (int) dataArea.getHeight());
		// The highlighted series is drawn under a clip set to the data area size, so the thick
		// stroke cannot spill outside the plot; the previous clip is restored afterwards.
		paintData(g, dataArea, matchedData);
		g.setClip(clip);
		
		// Translate to renderer
		g.translate(rendererArea.x, rendererArea.y);
		// The translation is not undone here, so the caller's graphics origin stays shifted after
		// this returns.
		renderer.paint(g, rendererArea.getSize(), matchedData);
		
	}

	/**
	 * Paint the highlighted data
	 * @param g
	 * @param dataArea
	 * @param series
	 */
	private void paintData(Graphics2D g, Rectangle dataArea, ScatterData series) {
		// Keep localized copy of stroke
		Stroke originalStroke = g.getStroke();
		// Apply new (thick) stroke
		g.setStroke(new BasicStroke(5, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0));
		// The series colour is kept but given alpha 155 of 255, so the highlight is partly
		// transparent over the plotted data.
		g.setColor(new Color(series.color().getRed(), series.color().getGreen(), series.color().getBlue(), 155));
		ScatterGraphPainter.paintSeries(g, new Rectangle2D.Double(0, 0, dataArea.width, dataArea.height), settings, series);
		// Reapply original stroke
		g.setStroke(originalStroke);
	}

	/**
	 * Delegate to the held Renderer
	 */
	@Override
	public boolean shouldRender(ScatterData matched) {
		return renderer.shouldRender(matched);
	}

	/**
	 * Delegate to the held Renderer, or return null if 
	 * it is not a TextRenderer
	 */
	@Override
	public Map<String, String> getRenderedData(ScatterData matched) {
		// Only TextRenderer exposes rendered data; any other renderer yields null, so callers must
		// handle null.
		if (renderer instanceof TextRenderer<?>) {
			return ((TextRenderer<ScatterData>) renderer).getRenderedData(matched);
		} else {
			return null;
		}
	}
		
}
