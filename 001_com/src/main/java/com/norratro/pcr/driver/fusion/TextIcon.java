/*
 * An icon that draws its lines of text in black, centred on the paint point, and reports zero size
 * so layouts reserve no space for it.
 */
package com.norratro.pcr.driver.fusion;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.Icon;

class TextIcon implements Icon
{
	private String [] text;

	public TextIcon(String [] text)
	{
		this.text = text;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		g.setColor(Color.black);
		FontMetrics fm = g.getFontMetrics();
		// The first baseline sits half the block height above y: three lines of height 12 put the
		// baselines at y-18, y-6 and y+6.
		int posY = y - ((fm.getHeight() * text.length)/2);
		for (String s : text)
		{
			int posX = x - (fm.stringWidth(s)/2);
			g.drawString(s, posX, posY);
			posY += fm.getHeight();
		}
	}

	@Override
	public int getIconWidth()
	{
		return 0;
	}

	@Override
	public int getIconHeight()
	{
		return 0;
	}
}
