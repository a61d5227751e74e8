package org.tornetro.ui.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;

import javax.swing.Icon;

/**
 * A small rectangle filled with a colour or other {@link Paint} (such as a gradient whose width
 * matches the swatch), outlined in black, for keys, legends and colour cells.
 */
public class ColorSwatchIcon implements Icon
{
	private final Paint paint;
	private final int width;
	private final int height;
	private final Color border;

	/**
	 * @param paint colour or paint filling the swatch; a gradient is drawn from the swatch's
	 *        left edge
	 */
	public ColorSwatchIcon(Paint paint)
	{
		this(paint, 20, 12, Color.black);
	}

	/**
	 * @param paint colour or paint filling the swatch, or null for an empty outline
	 * @param width width in pixels
	 * @param height height in pixels
	 * @param border colour of the outline, or null for none
	 */
	ColorSwatchIcon(Paint paint, int width, int height, Color border)
	{
		this.paint = paint;
		this.width = width;
		this.height = height;
		this.border = border;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		// Paint on a copy so the translation and paint set here do not carry over to the caller's
		// Graphics; the copy is disposed in the finally block.
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.translate(x, y);
			if (paint != null)
			{
				g2.setPaint(paint);
				g2.fillRect(0, 0, width, height);
			}
			if (border != null)
			{
				g2.setColor(border);
				// drawRect covers one pixel more than its size each way, so the outline stays
				// inside the swatch; for 20 by 12 it runs over pixels 0 to 19 and 0 to 11.
				g2.drawRect(0, 0, width - 1, height - 1);
			}
		}
		finally
		{
			g2.dispose();
		}
	}

	@Override
	public int getIconWidth()
	{
		return width;
	}

	@Override
	public int getIconHeight()
	{
		return height;
	}
}
