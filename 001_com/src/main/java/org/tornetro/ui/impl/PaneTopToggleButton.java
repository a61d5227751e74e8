package org.tornetro.ui.impl;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.UIManager;

/**
 * A tab on top of a pane with a {@link PaneBottom} border: a selected tab is open at the bottom
 * so that it joins the pane. Neighbouring tabs share their side lines, so only the outer tabs
 * draw theirs. Components added to it (such as labels) fill it.
 */
public class PaneTopToggleButton extends HolderToggleButton
{
	private static final long serialVersionUID = 1L;

	private boolean drawLeft = true;
	private boolean drawRight = true;
	/**
	 * By default a selected tab leaves its bottom open to join the pane.
	 */
	private boolean drawBottom = false;

	/**
	 * @param text text of the tab
	 */
	public PaneTopToggleButton(String text)
	{
		super(text, null);
		setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
	}

	/**
	 * @param drawLeft whether to draw the left line
	 */
	public void setDrawLeft(boolean drawLeft)
	{
		this.drawLeft = drawLeft;
		// The flags are read only when painting, so repaint to show the change.
		repaint();
	}

	/**
	 * @param drawRight whether to draw the right line
	 */
	public void setDrawRight(boolean drawRight)
	{
		this.drawRight = drawRight;
		repaint();
	}

	/**
	 * @param drawBottom whether to draw the bottom line even when selected
	 */
	public void setDrawBottom(boolean drawBottom)
	{
		this.drawBottom = drawBottom;
		repaint();
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		int w = getWidth();
		int h = getHeight();
		// A look and feel may give the selected card tab its own colour (as PotatoColors does)
		Color selected = UIManager.getColor("itis.background.cardtab.selected");
		// A selected tab takes the look and feel's colour if it has one, otherwise the panel
		// background; an unselected tab is darker.
		g.setColor(isSelected() ? (selected != null ? selected : JTabBorder.background(this))
			: JTabBorder.background(this).darker());
		g.fillRect(0, 0, w, h);
		g.setColor(JTabBorder.outline());
		// The top line is drawn on every tab.
		g.drawLine(0, 0, w - 1, 0);
		if (drawLeft)
		{
			g.drawLine(0, 0, 0, h - 1);
		}
		if (drawRight)
		{
			g.drawLine(w - 1, 0, w - 1, h - 1);
		}
		else
		{
			// The next tab draws no left line, so this one marks the boundary
			g.drawLine(w - 1, 3, w - 1, h - 4);
		}
		// A selected tab leaves its bottom open so it joins the pane below, unless setDrawBottom
		// asks for the line.
		if (drawBottom || !isSelected())
		{
			g.drawLine(0, h - 1, w - 1, h - 1);
		}
		// Drawn last so the text, icon and held components lie over the background; with no
		// content-area fill the look and feel adds no background of its own.
		super.paintComponent(g);
	}
}
