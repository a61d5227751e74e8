package org.tornetro.ui.impl;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.net.URL;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Logger;

import javax.swing.Icon;
import javax.swing.ImageIcon;

import org.tornetro.ui.IconFactory;

/**
 * {@link IconFactory} loading icons as resources relative to a class: the icon of a size,
 * category and name is the resource "&lt;size in lower case&gt;/&lt;category&gt;/&lt;name&gt;.png",
 * for example "small/actions/document-save.png". An icon that cannot be found is logged and
 * given as a blank icon of its size. Icons are loaded once and then kept.
 */
public class ResourceIconFactory implements IconFactory
{
	private static final Logger logger = Logger.getLogger(ResourceIconFactory.class.getName());

	private final Class<?> base;

	private final Map<String, ImageIcon> icons = new HashMap<String, ImageIcon>();

	/**
	 * @param base class beside which the icon folders lie
	 */
	public ResourceIconFactory(Class<?> base)
	{
		this.base = base;
	}

	@Override
	public Icon getIcon(IconSize size, String category, String name)
	{
		return load(size, category, name);
	}

	@Override
	public Image getImage(IconSize size, String category, String name)
	{
		return load(size, category, name).getImage();
	}

	/**
	 * Synchronized because the one HashMap cache is shared by every caller of getIcon and
	 * getImage.
	 */
	private synchronized ImageIcon load(IconSize size, String category, String name)
	{
		// Locale.ROOT keeps the lower-casing of the enum name, and so the folder, the same
		// whatever the default locale.
		String path = size.name().toLowerCase(Locale.ROOT) + "/" + category + "/" + name + ".png";
		ImageIcon icon = icons.get(path);
		if (icon == null)
		{
			// A relative name is resolved against the package of the base class.
			URL url = base.getResource(path);
			if (url == null)
			{
				logger.warning("Missing icon " + path + " beside " + base.getName());
				icon = new ImageIcon(new BufferedImage(size.pixels(), size.pixels(),
						BufferedImage.TYPE_INT_ARGB));
			}
			else
			{
				icon = new ImageIcon(url);
			}
			icons.put(path, icon);
		}
		return icon;
	}
}
