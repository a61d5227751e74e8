/*
 * Helpers for tooltip renderers. They provide a key/value text renderer built from titles and a
 * transformer, and an adapter that converts a value before passing it to another renderer. They
 * also provide translucent rounded backgrounds, one of them in two shades split at a given x.
 * GraphPainterUtils measures and paints the key/value rows.
 */
package org.tornetro.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.RoundRectangle2D;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.tornetro.graph.generic.GraphPainterUtils;
import org.tornetro.transformer.Transformer;

/**
 * Helpers for tooltips
 * 
 */
public class TooltipHelp {

	/**
	 * Both colours are 90% opaque; the lighter bg2 fills left of the split.
	 */
	private static final Color bg = new Color(0.1f, 0.1f, 0.1f, 0.9f);
	private static final Color bg2 = new Color(0.2f, 0.2f, 0.2f, 0.9f);

	/**
	 * @param titles
	 *          keys
	 * @param transform
	 *          transform to value
	 * @return simple tooltip renderer
	 */
	public static <T> TextRenderer<T> renderer(final Iterable<String> titles,
			final Transformer<T, Iterable<Object>> transform) {
		return new TextRenderer<T>() {

			@Override
			public Dimension getBounds(Graphics2D g, T value) {
				return GraphPainterUtils.dimensionFor(g, titles, transform.transform(value));
			}

			@Override
			public boolean shouldRender(T value) {
				// A null result from the transformer suppresses rendering. getBounds and paint run
				// the transformer again on each call.
				return transform.transform(value) != null;
			}

			@Override
			public void paint(Graphics2D g, Dimension dimensions, T value) {
				g.setColor(bg);
				// The fill is a plain rectangle rather than the rounded background.
				g.fillRect(0, 0, dimensions.width, dimensions.height);

				GraphPainterUtils.paintKeyValues(g, titles, transform.transform(value));
			}

			@Override
			public Map<String, String> getRenderedData(T value) {
				// Titles are paired with values in order. Extra values are ignored and missing
				// ones become "". The TreeMap sorts by title, and a repeated title keeps its last
				// value. Example: titles [b, a] with values [1] give {a="", b="1"}.
				Map<String, String> data = new TreeMap<String, String>();
				if (titles == null) {
					return null;
				}
				if (transform == null) {
					return null;
				}
				Iterable<Object> vals = transform.transform(value);
				if (vals == null) {
					return null;
				}
				Iterator<Object> i = vals.iterator();
				Iterator<String> j = titles.iterator();
				while (j.hasNext()) {
					if (i.hasNext()) {
						data.put(j.next(), i.next().toString());
					} else {
						data.put(j.next(), "");
					}
				}
				return data;
			}
		};
	}

	/**
	 * Create an effective mechanism for converting a value to a text renderer
	 * 
	 * @param t
	 * @param r
	 * @return new renderer
	 */
	public static <S, T> TextRenderer<S> transform(final Transformer<S, T> t, final Renderer<T> r) {
		return new TooltipRendererTransform<S, T>(t, r);
	}

	/**
	 * Create a tooltip renderer from a transformer and a renderer
	 * 
	 * @param t
	 *          <target, source> transformer
	 * @param titles
	 * @param transform
	 * @return new TextRenderer based on given transform
	 */
	public static <S, T> TextRenderer<S> transformRenderer(final Transformer<S, T> t,
			final Iterable<String> titles, final Transformer<T, Iterable<Object>> transform) {
		return transform(t, renderer(titles, transform));
	}

	public static void paintBackground(Graphics2D g, Dimension dimensions) {
		g.setColor(bg);
		g.fill(new RoundRectangle2D.Double(0, 0, dimensions.width, dimensions.height, 10, 10));
	}

	public static void paintBackground(Graphics2D g, Dimension dimensions, int split) {
		Shape s = g.getClip();
		// The same rounded shape is filled twice, under a clip left of split and then right of it,
		// so both shades keep the rounded corners. The caller's clip is restored at the end.
		// Example: width 200 and split 80 give columns 0–80 and 80–200.
		g.setClip(0, 0, split, dimensions.height);
		g.setColor(bg2);
		g.fill(new RoundRectangle2D.Double(0, 0, dimensions.width, dimensions.height, 10, 10));
		g.setClip(split, 0, dimensions.width - split, dimensions.height);
		g.setColor(bg);
		g.fill(new RoundRectangle2D.Double(0, 0, dimensions.width, dimensions.height, 10, 10));
		g.setClip(s);
	}

	/**
	 * Only shouldRender checks the converted value for null; getBounds and paint pass it to the
	 * wrapped renderer as is.
	 */
	private static class TooltipRendererTransform<S, T> implements TextRenderer<S> {

		private final Renderer<T> r;
		private final Transformer<S, T> t;

		/**
		 * @param t
		 * @param r
		 */
		public TooltipRendererTransform(Transformer<S, T> t, Renderer<T> r) {
			this.r = r;
			this.t = t;
		}

		@Override
		public Dimension getBounds(Graphics2D g, S value) {
			T v = t.transform(value);
			return r.getBounds(g, v);
		}

		@Override
		public boolean shouldRender(S value) {
			T v = t.transform(value);
			if (v == null) {
				return false;
			}
			return r.shouldRender(v);
		}

		@Override
		public void paint(Graphics2D g, Dimension dimensions, S value) {
			T v = t.transform(value);
			r.paint(g, dimensions, v);
		}

		@Override
		public Map<String, String> getRenderedData(S value) {
			// Text data is available only when the wrapped renderer is itself a TextRenderer;
			// otherwise the result is null.
			if (r instanceof TextRenderer) {
				TextRenderer<T> trr = (TextRenderer<T>) r;
				T v = t.transform(value);
				return trr.getRenderedData(v);
			} else {
				return null;
			}
		}
	}
}
