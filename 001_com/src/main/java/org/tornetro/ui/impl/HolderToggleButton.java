package org.tornetro.ui.impl;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JToggleButton;

/**
 * A toggle button that can hold components (such as labels) filling it, and is then as big as
 * they need. It paints no look-and-feel background or border.
 */
abstract class HolderToggleButton extends JToggleButton
{
	private static final long serialVersionUID = 1L;

	HolderToggleButton(String text, Icon icon)
	{
		super(text, icon);
		// A component added without a constraint goes to CENTER and fills the button.
		setLayout(new BorderLayout());
		setOpaque(false);
		setContentAreaFilled(false);
		setBorderPainted(false);
		setFocusPainted(false);
	}

	@Override
	public Dimension getPreferredSize()
	{
		// With held components and no explicit preferred size, the button is sized to its
		// components rather than its own text and icon.
		if (getComponentCount() > 0 && !isPreferredSizeSet())
		{
			return getLayout().preferredLayoutSize(this);
		}
		return super.getPreferredSize();
	}
}
