package org.tornetro.ui;

import javax.swing.Icon;

/**
 * Renders items as an icon beside a (possibly HTML) text, for use by cell renderers and labels.
 */
public interface IconAndHTMLRenderer
{
	/**
	 * @param item the item
	 * @return true if this renderer knows how to show the item
	 */
	public boolean canRender(Object item);

	/**
	 * @param item the item
	 * @return text for the item, which may be HTML (starting with "&lt;html&gt;")
	 */
	public String getHTML(Object item);

	/**
	 * @param item the item
	 * @return icon for the item, or null for none
	 */
	public Icon getIcon(Object item);
}
