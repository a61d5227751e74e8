package org.tornetro.util;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.view.info.Described;
import org.tornetro.view.info.Illustrated;
import org.tornetro.view.info.Named;

/**
 * {@link IconAndHTMLRenderer} for any object: the name of a {@link Named} in
 * bold, with the description of a {@link Described} under it, or else the
 * object's string form; the illustration of an {@link Illustrated} as icon.
 */
public class IconAndHTMLRendererDefault implements IconAndHTMLRenderer
{
	private static final IconAndHTMLRendererDefault INSTANCE = new IconAndHTMLRendererDefault();

	/**
	 * @return shared instance
	 */
	public static IconAndHTMLRendererDefault get()
	{
		return INSTANCE;
	}

	@Override
	public boolean canRender(Object item)
	{
		// Accepts every object, so it can serve as the fallback renderer.
		return true;
	}

	@Override
	public String getHTML(Object item)
	{
		if (item == null) return "";
		StringBuilder html = new StringBuilder();
		if (item instanceof Named)
		{
			// The name is escaped so that markup characters show as text. A null name gives empty
			// bold.
			html.append("<b>").append(escape(((Named) item).name().get())).append("</b>");
			if (item instanceof Described)
			{
				String description = ((Described) item).description().get();
				// A null description adds nothing, not even the line break.
				if (description != null) html.append("<br>").append(escape(description));
			}
		}
		else
		{
			html.append(escape(item.toString()));
		}
		return html.toString();
	}

	@Override
	public Icon getIcon(Object item)
	{
		if (item instanceof Illustrated)
		{
			return ((Illustrated) item).illustration().get();
		}
		// Null means no icon.
		return null;
	}

	private static String escape(String s)
	{
		if (s == null) return "";
		// "&" must be replaced first, or the "&" of "&lt;" would become "&amp;lt;".
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}
}
