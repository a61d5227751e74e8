package org.tornetro.ui.impl;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * An {@link Icon} that cannot be changed once made, so that it can be held as the value of a
 * bean's property. It paints through the icon it wraps, which {@link #delegate()} gives.
 */
public final class ImmutableIcon implements Icon
{
	/**
	 * Set once, and the class is final, so no subclass can add state that changes.
	 */
	private final Icon delegate;

	/**
	 * Private, so every instance comes through the factories.
	 */
	private ImmutableIcon(Icon delegate)
	{
		this.delegate = delegate;
	}

	/**
	 * @param image the image to show
	 * @return an icon showing the image
	 */
	public static ImmutableIcon fromImage(Image image)
	{
		return new ImmutableIcon(new ImageIcon(image));
	}

	/**
	 * @param icon the icon to wrap, or null
	 * @return the icon itself if it is already an {@link ImmutableIcon}, an icon wrapping it
	 *         otherwise, or null for a null icon
	 */
	public static ImmutableIcon fromIcon(Icon icon)
	{
		if (icon == null || icon instanceof ImmutableIcon)
		{
			// An ImmutableIcon is returned as it is instead of being wrapped again.
			return (ImmutableIcon) icon;
		}
		return new ImmutableIcon(icon);
	}

	/**
	 * @return the icon this one paints through
	 */
	public Icon delegate()
	{
		return delegate;
	}

	@Override
	public void paintIcon(Component c, Graphics g, int x, int y)
	{
		delegate.paintIcon(c, g, x, y);
	}

	@Override
	public int getIconWidth()
	{
		return delegate.getIconWidth();
	}

	@Override
	public int getIconHeight()
	{
		return delegate.getIconHeight();
	}
}
