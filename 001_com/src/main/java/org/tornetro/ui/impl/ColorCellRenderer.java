package org.tornetro.ui.impl;

import java.awt.Color;

import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer showing a {@link Color} as a swatch, centred; other values show nothing.
 */
public class ColorCellRenderer extends DefaultTableCellRenderer
{
	private static final long serialVersionUID = 1L;

	private final int width;
	private final int height;
	private final Color border;

	/**
	 * @param opaque whether the background is painted
	 * @param width width of the swatch in pixels
	 * @param height height of the swatch in pixels
	 * @param border colour of the swatch's outline, or null for none
	 */
	public ColorCellRenderer(boolean opaque, int width, int height, Color border)
	{
		this.width = width;
		this.height = height;
		this.border = border;
		setOpaque(opaque);
		setHorizontalAlignment(SwingConstants.CENTER);
	}

	@Override
	protected void setValue(Object value)
	{
		// Cleared, so no text is shown beside the swatch.
		setText("");
		// A new icon is made for each cell. Null and values that are not a Color show no icon.
		setIcon(value instanceof Color ? new ColorSwatchIcon((Color) value, width, height, border) : null);
	}
}
