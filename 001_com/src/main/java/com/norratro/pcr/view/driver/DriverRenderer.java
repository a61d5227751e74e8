/*
 * Renders Driver items as HTML, with the bold name above the description, and gives any
 * Illustrated item its illustration as its icon.
 */
package com.norratro.pcr.view.driver;

import com.norratro.pcr.driver.Driver;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.view.info.Illustrated;

/**
 * An {@link IconAndHTMLRenderer} for {@link Driver}s
 */
public class DriverRenderer implements IconAndHTMLRenderer {

	@Override
	public boolean canRender(Object item) {
		return (item instanceof Driver);
	}

	@Override
	public String getHTML(Object item) {
		if (canRender(item)) {
			Driver d = (Driver) item;
			return "<html>" + "<b>" + d.name().get() + "</b>" + "<br />"
					+ d.description().get() + "</html>";
		} else {
			// Non-Driver items fall back to their toString text.
			return item.toString();
		}

	}

	@SuppressWarnings("static-method")
	@Override
	public Icon getIcon(Object item) {
		// The icon test is separate from canRender, so any Illustrated object gets an icon,
		// whether or not it is a Driver.
		if (item instanceof Illustrated) {
			Illustrated i = (Illustrated) item;
			return i.illustration().get();
		}
		return null;
	}

}
