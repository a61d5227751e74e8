package org.tornetro.ui.impl;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

/**
 * A toggle button that opens a drop-down (shown by its owner while it is selected), drawn flat
 * with a down arrow at its right. Components added to it (such as a label) fill the rest.
 */
public class JDropDownButton extends HolderToggleButton
{
	private static final long serialVersionUID = 1L;

	/** Width of the area holding the arrow */
	private static final int ARROW_AREA = 14;

	/**
	 * Make an empty drop-down button
	 */
	public JDropDownButton()
	{
		// With no look-and-feel background, paintComponent draws one
		super(null, null);
		// The right inset keeps ARROW_AREA pixels free for the arrow, so added components never
		// cover it: 4 + 14 = 18 pixels.
		setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4 + ARROW_AREA));
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		// True by default from HolderToggleButton; a subclass that fills the content area keeps
		// the look and feel's painting instead.
		if (!isContentAreaFilled())
		{
			g.setColor(isSelected() ? JTabBorder.background(this).darker()
					: JTabBorder.background(this));
			g.fillRect(0, 0, w, h);
			g.setColor(JTabBorder.outline());
			g.drawRect(0, 0, w - 1, h - 1);
		}
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		try
		{
			g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g2.setColor(isEnabled() ? getForeground() : UIManager.getColor("Button.disabledText"));
			// Arrow centred 4 pixels plus half the arrow area from the right edge; a width of 100
			// gives cx 89, and the triangle spans 9 pixels across and 5 down.
			int cx = w - 4 - ARROW_AREA / 2;
			int cy = h / 2;
			g2.fillPolygon(new int[] {cx - 4, cx + 4, cx}, new int[] {cy - 2, cy - 2, cy + 3}, 3);
		}
		finally
		{
			g2.dispose();
		}
	}
}
