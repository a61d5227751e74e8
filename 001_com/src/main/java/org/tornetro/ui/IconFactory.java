package org.tornetro.ui;

import java.awt.Image;

import javax.swing.Icon;

/**
 * Gives icons and images by size, category (such as "actions" or "status") and name.
 */
public interface IconFactory
{
	/**
	 * The sizes icons come in, with their width and height in pixels.
	 */
	public enum IconSize
	{
		/**
		 * Each size is square: pixels gives both the width and the height, e.g. MEDIUM is 24 by
		 * 24.
		 */
		SMALL(16),
		MEDIUM(24),
		LARGE(48);

		private final int pixels;

		private IconSize(int pixels)
		{
			this.pixels = pixels;
		}

		/**
		 * @return width and height of icons of this size, in pixels
		 */
		public int pixels()
		{
			return pixels;
		}
	}

	/**
	 * @param size size of the icon
	 * @param category category of the icon, such as "actions"
	 * @param name name of the icon within its category
	 * @return the icon; a blank icon of the size when it cannot be found
	 */
	public Icon getIcon(IconSize size, String category, String name);

	/**
	 * @param size size of the image
	 * @param category category of the image, such as "actions"
	 * @param name name of the image within its category
	 * @return the image; a blank image of the size when it cannot be found
	 */
	public Image getImage(IconSize size, String category, String name);
}
