/*
 * Builds TextRenderer instances for tooltips. renderer() pairs titles with values taken from an
 * object. transform() adapts a renderer of one type to another by converting each item with a
 * Transformer on every call, and transformRenderer() chains the two. paintBackground() fills the
 * rounded, mostly opaque dark box these tooltips use.
 */
package org.tornetro.graph.generic;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.tornetro.graph.Renderer;
import org.tornetro.graph.TextRenderer;
import org.tornetro.transformer.Transformer;

public class TooltipHelp
{

	/**
	 * Dark grey at 90% opacity; bg2 is the lighter grey for the left part of the split background.
	 */
	private static final Color bg = new Color(0.1f, 0.1f, 0.1f, 0.9f);
	private static final Color bg2 = new Color(0.2f, 0.2f, 0.2f, 0.9f);

	public static <T> TextRenderer<T> renderer(
			final Iterable<String> titles, 
			final Transformer<T, Iterable<Object>> transform)
	{
		return new TextRenderer<T>()
		{
			@Override
			public Dimension getBounds(Graphics2D g, T object)
			{
				// transform is applied anew on every call, so values are not cached between
				// sizing, painting and the render check.
				return GraphPainterUtils.dimensionFor(g, titles, transform.transform(object));
			}

			@Override
			public void paint(Graphics2D g, Dimension bounds, T object)
			{
				g.setColor(bg);
				g.fillRect(0, 0, bounds.width, bounds.height);
				GraphPainterUtils.paintKeyValues(g, titles, transform.transform(object));
			}

			@Override
			public boolean shouldRender(T object)
			{
				// A null value list means there is nothing to show, so Tooltip skips drawing it.
				return transform.transform(object) != null;
			}

			@Override
			public Map<String, String> getRenderedData(T object)
			{
				Map<String, String> map = new TreeMap<String, String>();
				if(titles == null) {
					return null;
				}
				if(transform == null) {
					return null;
				}
				Iterable<Object> it = transform.transform(object);
				if(it == null) {
					return null;
				}
				Iterator<Object> values = it.iterator();
				Iterator<String> keys = titles.iterator();
				
				// Titles drive the loop. Titles [A, B, C] with values [1, 2] give {A=1, B=2,
				// C=""}; extra values are ignored, and a repeated title keeps its last value.
				// TreeMap orders entries by title, not by position.
				while(keys.hasNext())
				{
					if(values.hasNext())
					{
						Object value = values.next();
						map.put(keys.next(), value.toString());
					}
					else
					{
						map.put(keys.next(), "");
					}
				}
				return map;
			}
		};
	}

	public static <S, T> TextRenderer<S> transform(final Transformer<S, T> source, 
			final Renderer<T> renderer)
	{
		return new TooltipRendererTransform<S, T>(source, renderer);
	}

	public static <S, T> TextRenderer<S> transformRenderer(final Transformer<S, T> source, 
			final Iterable<String> titles, final Transformer<T, Iterable<Object>> transform)
	{
		return transform(source, renderer(titles, transform));
	}

	private static class TooltipRendererTransform<S, T> implements TextRenderer<S>
	{
		private final Renderer<T> renderer;

		private final Transformer<S, T> transformer;

		public TooltipRendererTransform(Transformer<S, T> transformer, Renderer<T> renderer)
		{
			this.renderer = renderer;
			this.transformer = transformer;
		}

		@Override
		public Dimension getBounds(Graphics2D g, S item)
		{
			return renderer.getBounds(g, transformer.transform(item));
		}

		@Override
		public void paint(Graphics2D g, Dimension bounds, S item)
		{
			renderer.paint(g, bounds, transformer.transform(item));
		}

		@Override
		public boolean shouldRender(S item)
		{
			// A null converted item is rejected here, so the wrapped renderer never checks null.
			// getBounds and paint do not test for null, so callers check shouldRender first.
			if(transformer.transform(item) == null) {
				return false;
			}
			return renderer.shouldRender(transformer.transform(item));
		}

		@Override
		public Map<String, String> getRenderedData(S item)
		{
			// Only a TextRenderer can report its data; any other Renderer yields null.
			if(renderer instanceof TextRenderer) {
				return ((TextRenderer<T>) renderer).getRenderedData(transformer.transform(item));
			} else {
				return null;
			}
		}
	}


	/**
	 * Paint a rectangle with rounded corners in our standard tooltip color
	 * 
	 * @param g The graphics context to paint with
	 * @param bounds The desired bounds of the tooltip
	 */
	public static void paintBackground(Graphics2D g, Dimension bounds)
	{
		g.setColor(bg);
		g.fill(new RoundRectangle2D.Double(0, 0, bounds.width, bounds.height, 10, 10));
	}

	/**
	 * Paint a rectangle with rounded corners, using a lighter color up to the
	 * given width and the standard tooltip color for the rest.
	 * 
	 * @param g The graphics context to paint with
	 * @param bounds The desired bounds of the tooltip
	 * @param variableWidth The width of the lighter part of the tooltip
	 */
	public static void paintBackground(Graphics2D g, Dimension bounds, int variableWidth)
	{
		Shape clip = g.getClip();
		// Both fills draw the same rounded rectangle under different clips, so the corners stay
		// round across the split. For example, width 100 with variableWidth 30 paints lighter grey
		// over 0 to 30 and the darker colour over 30 to 100. setClip replaces the caller's clip
		// instead of narrowing it, so the clip is restored at the end.
		g.setClip(0, 0, variableWidth, bounds.height);
		g.setColor(bg2);
		g.fill(new RoundRectangle2D.Double(0, 0, bounds.width, bounds.height, 10, 10));
		g.setClip(variableWidth, 0, bounds.width - variableWidth, bounds.height);
		g.setColor(bg);
		g.fill(new RoundRectangle2D.Double(0, 0, bounds.width, bounds.height, 10, 10));
		g.setClip(clip);

	}

}
