/*
 * Builds renderers that draw a list of name/value rows as a two-column tooltip. Names sit on the
 * left, right-aligned; cells sit on the right. Each cell is drawn by the renderer registered under
 * its value's id, or by a centred white text renderer when none is registered. Each created
 * renderer runs the transformer again on every getBounds and paint call. It measures the widest
 * name and the largest cell, and paint narrows the columns when the given width is too small.
 */
package org.tornetro.graph;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

import org.tornetro.transformer.Transformer;
import org.tornetro.ui.impl.BooleanCellRenderer;
import org.tornetro.ui.impl.ColorCellRenderer;
import org.tornetro.ui.impl.FormattedNumberCellRenderer;

public class ListRendererBuilder<T> implements RendererBuilder<T> {

	/**
	 * SIDE_PAD is the outer margin. CENTER_PAD is the gap between the two columns; the background
	 * split falls halfway across this gap.
	 */
	private static final int SIDE_PAD = 4;
	private static final int CENTER_PAD = 10;

	/**
	 * Vertical gap added after every row; the constructor fixes it at 1, and getBounds counts it
	 * once per row.
	 */
	private final int padding;

	/**
	 * Shared, stateless-looking adapters with a 20-pixel row height: names use the right-aligned
	 * renderer, unregistered cells the centred one.
	 */
	private static final Renderer<Object> defaultRenderer = new TableCellRendererAdapter(20,
			initTextRenderer(false));
	private static final Renderer<Object> titleRenderer = new TableCellRendererAdapter(20,
			initTextRenderer(true));

	private static final Font normalFont = new JLabel().getFont().deriveFont(Font.PLAIN);
	/**
	 * Bold font set on the graphics before each name is painted.
	 */
	private static final Font titleFont = normalFont.deriveFont(Font.BOLD);

	/**
	 * Keyed by id string. Class registrations use the canonical class name, so a Value built with
	 * the three-argument Value.of matches them.
	 */
	private final Map<String, Renderer<?>> delegates = new HashMap<String, Renderer<?>>();

	public ListRendererBuilder() {
		this.padding = 1;
		register(Color.class, new TableCellRendererAdapter(20, new ColorCellRenderer(false, 20, 12,
				Color.black)));
		register(Boolean.class, new TableCellRendererAdapter(20, BooleanCellRenderer.transparent()));
		// One instance backs both the Double and the Float entries, so a setting changed on it
		// affects both.
		FormattedNumberCellRenderer r = FormattedNumberCellRenderer.transparent();
		r.setForeground(Color.white);
		register(Double.class, new TableCellRendererAdapter(20, r));
		register(Float.class, new TableCellRendererAdapter(20, r));
	}

	private static DefaultTableCellRenderer initTextRenderer(boolean title) {
		DefaultTableCellRenderer r = new DefaultTableCellRenderer();
		r.setForeground(Color.white);
		r.setOpaque(false);
		if (title) {
			r.setHorizontalAlignment(SwingConstants.RIGHT);
		} else {
			r.setHorizontalAlignment(SwingConstants.CENTER);
		}
		return r;
	}

	@Override
	public Renderer<T> create(final Transformer<T, List<Value>> toValues, final boolean bg) {
		return new Renderer<T>() {

			@Override
			public Dimension getBounds(Graphics2D g, T value) {
				// Width is widest cell plus widest name plus CENTER_PAD and both side pads. Height
				// is (padding + row height) per row plus 12. For example, three 20-high rows give
				// (1 + 20) * 3 + 12 = 75.
				List<Value> values = toValues.transform(value);
				int titleWidth = 0;
				Rectangle dims = new Rectangle(0, 0);
				FontMetrics f = g.getFontMetrics();
				int fontHeight = f.getHeight();
				for (Value v : values) {
					Renderer<Object> r = rendererFor(v);
					Rectangle bounds = new Rectangle(r.getBounds(g, v.cell()));
					Dimension tBounds = titleRenderer.getBounds(g, v.name());
					int tWidth = tBounds.width;
					if (tWidth > titleWidth) {
						titleWidth = tWidth;
					}
					// Every bounds rectangle is anchored at the origin, so the union ends up with
					// the largest width and the largest height of all cells.
					dims = dims.union(bounds);
				}
				// Rows are never shorter than the current font's line height.
				if (fontHeight > dims.height) {
					dims.height = fontHeight;
				}
				return new Dimension(dims.width + titleWidth + CENTER_PAD + 2 * SIDE_PAD,
						(padding + dims.height) * values.size() + 12);
			}

			@Override
			public boolean shouldRender(T value) {
				return true;
			}

			@Override
			public void paint(Graphics2D g, Dimension dimensions, T value) {
				List<Value> values = toValues.transform(value);
				int titleWidth = 0;
				Rectangle dims = new Rectangle(0, 0);
				FontMetrics f = g.getFontMetrics();
				int fontHeight = f.getHeight();
				for (Value v : values) {
					Renderer<Object> r = rendererFor(v);
					Rectangle bounds = new Rectangle(r.getBounds(g, v.cell()));
					Dimension tBounds = titleRenderer.getBounds(g, v.name());
					int tWidth = tBounds.width;
					if (tWidth > titleWidth) {
						titleWidth = tWidth;
					}
					dims = dims.union(bounds);
				}
				if (fontHeight > dims.height) {
					dims.height = fontHeight;
				}
				// When the columns don't fit, sumDW is the width left after the pads, shared
				// between the columns. Example with width 100, so sumDW 86 and half 43: title 60
				// and cell 50 become 43 each. Title 60 with cell 20 gives title 66. Title 20 with
				// cell 70 gives cell 66.
				if ((titleWidth + dims.width + CENTER_PAD + SIDE_PAD) > dimensions.width) { // doesn't
																																				// fit
					int sumDW = dimensions.width - CENTER_PAD - SIDE_PAD;
					if ((titleWidth > (sumDW / 2)) && (dims.width > (sumDW / 2))) { // neither
																																					// will
																																					// fit
																																					// in
																																					// a
																																					// portion,
																																					// so
																																					// just
																																					// split
																																					// up
																																					// evenly
						titleWidth = sumDW / 2;
						dims.width = sumDW / 2;
					} else if (titleWidth > sumDW / 2) { // title won't fit in a portion, split
																							 // around it
						titleWidth = sumDW - dims.width;
					} else { // cell won't fit in a portion, split around it
						dims.width = sumDW - titleWidth;
					}
				}
				Dimension tBounds = new Dimension(titleWidth, dims.height);
				// Rows start 6 pixels down, half of the 12 added to the height in getBounds.
				int translateY = 6;

				if (bg) {
					// The split passed here lands in the middle of the centre gap, so names and
					// cells sit on different shades.
					TooltipHelp.paintBackground(g, dimensions, SIDE_PAD + titleWidth + CENTER_PAD / 2);
				}
				for (Value v : values) {
					Renderer<Object> r = rendererFor(v);
					g.setColor(Color.white);
					g.setFont(titleFont);
					// The saved transform is restored after each column, so the translations never
					// add up; rows move down only through translateY.
					AffineTransform t = (AffineTransform) g.getTransform().clone();
					g.translate(SIDE_PAD, translateY);
					titleRenderer.paint(g, tBounds, v.name());
					g.setTransform(t);
					g.translate(titleWidth + CENTER_PAD + SIDE_PAD, translateY);
					r.paint(g, dims.getSize(), v.cell());
					g.setTransform(t);
					translateY += dims.height + padding;
				}
			}

			@SuppressWarnings("unchecked")
			private Renderer<Object> rendererFor(Value v) {
				Renderer<?> r = delegates.get(v.id());
				Renderer<Object> rr = null;
				if (r == null) {
					rr = defaultRenderer;
				} else {
					rr = (Renderer<Object>) r;
				}
				return rr;
			}

		};
	}

	@Override
	public void register(String cls, Renderer<?> r) {
		delegates.put(cls, r);
	}

	@Override
	public void register(Class<?> cls, Renderer<?> r) {
		// getCanonicalName returns null for local and anonymous classes, so such a class is stored
		// under the null key, which HashMap allows.
		register(cls.getCanonicalName(), r);
	}

	@Override
	public Renderer<T> create(Transformer<T, List<Value>> toValues) {
		// Renderers built this way paint no background.
		return create(toValues, false);
	}

}
