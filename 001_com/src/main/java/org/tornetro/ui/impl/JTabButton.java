package org.tornetro.ui.impl;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.BorderFactory;
import javax.swing.Icon;

/**
 * A tab beside a body with a {@link JTabBorder}: drawn as part of the body when selected and
 * flat otherwise. Components added to it (such as labels) fill it.
 */
public class JTabButton extends HolderToggleButton
{
	private static final long serialVersionUID = 1L;

	private int highlightAlpha = 96;

	/**
	 * A tab with no text or icon, holding the components added to it
	 */
	public JTabButton()
	{
		// 13 pixels on either side of the content.
		this(null, null, 13, 13);
	}

	/**
	 * @param text text of the tab
	 * @param icon icon of the tab, or null
	 * @param leftOffset pixels left of the content
	 * @param rightOffset pixels right of the content
	 */
	public JTabButton(String text, Icon icon, int leftOffset, int rightOffset)
	{
		super(text, icon);
		setBorder(BorderFactory.createEmptyBorder(6, leftOffset, 6, rightOffset));
	}

	/**
	 * @param alpha opacity of the highlight on a selected tab, from 0 (none) to 255
	 */
	public void setHighlightAlpha(int alpha)
	{
		this.highlightAlpha = alpha;
		// The alpha is read only when painting, so repaint to show the change.
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		// Tabs that are neither selected nor under the mouse paint nothing here and show whatever
		// is behind them.
		if (isSelected() || getModel().isRollover())
		{
			Graphics2D g2 = (Graphics2D) g.create();
			try
			{
				int w = getWidth();
				int h = getHeight();
				g2.setColor(JTabBorder.background(this));
				if (!isSelected())
				{
					// A tab under the mouse but not selected shows darker than the body.
					g2.setColor(g2.getColor().darker());
				}
				g2.fillRect(0, 0, w, h);
				if (isSelected() && highlightAlpha > 0)
				{
					// Clamped because Color rejects alpha above 255.
					g2.setColor(new Color(255, 255, 255, Math.min(255, highlightAlpha)));
					// Only the top half is lightened.
					g2.fillRect(0, 0, w, h / 2);
				}
				// Open on the right, where the tab joins the body
				g2.setColor(JTabBorder.outline());
				g2.drawLine(0, 0, w - 1, 0);
				g2.drawLine(0, 0, 0, h - 1);
				g2.drawLine(0, h - 1, w - 1, h - 1);
			}
			finally
			{
				g2.dispose();
			}
		}
		super.paintComponent(g);
	}
}
