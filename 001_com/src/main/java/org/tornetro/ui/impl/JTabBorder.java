package org.tornetro.ui.impl;

import java.awt.Color;
import java.awt.Component;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;

import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.AbstractBorder;

/**
 * Border of the body that a row or column of {@link JTabButton}s chooses: a filled, outlined
 * pane with a highlight fading in from the side the tabs are on.
 */
public class JTabBorder extends AbstractBorder
{
	private static final long serialVersionUID = 1L;

	private static final int INSET = 4;

	/** Side of the body the tabs are on, one of the {@link SwingConstants} sides */
	private final int side;

	/**
	 * Out of 255.
	 */
	private int highlightAlpha = 96;

	/**
	 * Border with the tabs on the left
	 */
	public JTabBorder()
	{
		this(SwingConstants.LEFT);
	}

	/**
	 * @param side side the tabs are on: {@link SwingConstants#LEFT}, RIGHT, TOP or BOTTOM
	 */
	public JTabBorder(int side)
	{
		this.side = side;
	}

	/**
	 * @param alpha opacity of the highlight, from 0 (none) to 255
	 */
	public void setHighlightAlpha(int alpha)
	{
		this.highlightAlpha = alpha;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setColor(background(c));
			g2.fillRect(x, y, width, height);
			if (highlightAlpha > 0)
			{
				// Clamped because Color rejects alpha above 255; zero or less never gets here.
				Color on = new Color(255, 255, 255, Math.min(255, highlightAlpha));
				Color off = new Color(255, 255, 255, 0);
				// The fade reaches 16 pixels, four insets, into the body from the tab side.
				int depth = 4 * INSET;
				switch (side)
				{
					case SwingConstants.RIGHT:
						// The fade runs from the side the tabs are on toward the inside; past
						// depth the paint stays fully transparent.
						g2.setPaint(new GradientPaint(x + width, 0, on, x + width - depth, 0, off));
						break;
					case SwingConstants.TOP:
						g2.setPaint(new GradientPaint(0, y, on, 0, y + depth, off));
						break;
					case SwingConstants.BOTTOM:
						g2.setPaint(new GradientPaint(0, y + height, on, 0, y + height - depth, off));
						break;
					// LEFT and any value that is not one of the sides above.
					default:
						g2.setPaint(new GradientPaint(x, 0, on, x + depth, 0, off));
				}
				g2.fillRect(x, y, width, height);
			}
			g2.setColor(outline());
			g2.drawRect(x, y, width - 1, height - 1);
		}
		finally
		{
			g2.dispose();
		}
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		// The same 4 pixels on each side, whichever side the tabs are on.
		insets.set(INSET, INSET, INSET, INSET);
		return insets;
	}

	static Color background(Component c)
	{
		Color bg = UIManager.getColor("Panel.background");
		// The look and feel's panel colour if it has one, otherwise the component's own
		// background.
		return bg != null ? bg : c.getBackground();
	}

	static Color outline()
	{
		Color line = UIManager.getColor("controlShadow");
		// Gray when the look and feel gives no shadow colour.
		return line != null ? line : Color.gray;
	}
}
