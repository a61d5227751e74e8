/*
 * A single shared renderer that prints Joda DateTime values with the pattern yyyy-MM-dd HH:mm:ss,
 * renders any other object with its toString, and never supplies an icon.
 */
package org.tornetro.view.impl;

import javax.swing.Icon;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.tornetro.ui.IconAndHTMLRenderer;

/**
 * Renders {@link DateTime}s in the program's standard format.
 */
public class DateTimeRenderer implements IconAndHTMLRenderer {

	/**
	 * Joda formatters are immutable and thread-safe, so this one instance is shared by every
	 * caller.
	 */
	private static final DateTimeFormatter FORMATTER = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");

	private static final DateTimeRenderer INSTANCE = new DateTimeRenderer();

	private DateTimeRenderer() {
	}

	/**
	 * @return the singleton
	 */
	public static DateTimeRenderer get() {
		return INSTANCE;
	}

	/**
	 * @return the program's standard date and time format
	 */
	public static DateTimeFormatter defaultDateTimeFormatter() {
		return FORMATTER;
	}

	@Override
	public boolean canRender(Object item) {
		return item instanceof DateTime;
	}

	@Override
	public String getHTML(Object item) {
		// Null renders as empty text rather than failing.
		if (item == null) {
			return "";
		}
		// Anything that is not a DateTime, such as the Integer 7, falls back to its toString,
		// giving "7".
		return canRender(item) ? FORMATTER.print((DateTime) item) : item.toString();
	}

	@Override
	public Icon getIcon(Object item) {
		return null;
	}
}
