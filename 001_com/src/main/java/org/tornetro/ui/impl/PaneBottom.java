package org.tornetro.ui.impl;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;

import javax.swing.border.AbstractBorder;

/**
 * Border closing a pane under a row of {@link PaneTopToggleButton}s: lines on its sides and
 * bottom, with padding above the bottom line.
 */
public class PaneBottom extends AbstractBorder
{
	private static final long serialVersionUID = 1L;

	private final int bottomPadding;
	private final boolean drawLeft;
	private final boolean drawRight;

	/**
	 * Border with both side lines
	 * @param bottomPadding pixels between the content and the bottom line
	 */
	public PaneBottom(int bottomPadding)
	{
		this(bottomPadding, true, true);
	}

	/**
	 * @param bottomPadding pixels between the content and the bottom line
	 * @param drawLeft whether to draw the left line
	 * @param drawRight whether to draw the right line
	 */
	public PaneBottom(int bottomPadding, boolean drawLeft, boolean drawRight)
	{
		this.bottomPadding = bottomPadding;
		this.drawLeft = drawLeft;
		this.drawRight = drawRight;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height)
	{
		g.setColor(JTabBorder.outline());
		// The bottom line is always drawn; there is no top line, since the tabs above close the
		// pane.
		g.drawLine(x, y + height - 1, x + width - 1, y + height - 1);
		if (drawLeft)
		{
			// Side lines run the full height, so they meet the tabs above.
			g.drawLine(x, y, x, y + height - 1);
		}
		if (drawRight)
		{
			g.drawLine(x + width - 1, y, x + width - 1, y + height - 1);
		}
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets)
	{
		// One pixel for each line drawn, plus the padding above the bottom line; a padding of 5
		// with both sides gives insets 0, 1, 6, 1.
		insets.set(0, drawLeft ? 1 : 0, bottomPadding + 1, drawRight ? 1 : 0);
		return insets;
	}
}
