package org.tornetro.view.info.impl;

import javax.swing.Icon;

import org.tornetro.ui.IconAndHTMLRenderer;
import org.tornetro.view.info.Notable;

/**
 * Renders the note of a {@link Notable} (or a note itself): a note icon when
 * there is a note, beside the note's text, in full or only its first line.
 */
public class NotableRenderer implements IconAndHTMLRenderer {

	private static final NotableRenderer FULL = new NotableRenderer(true);

	private static final NotableRenderer FIRST_LINE = new NotableRenderer(false);

	/** Whether the whole note is shown */
	private final boolean full;

	private NotableRenderer(boolean full) {
		this.full = full;
	}

	/**
	 * @param full true to show the whole note, false for its first line
	 * @return the renderer
	 */
	public static NotableRenderer get(boolean full) {
		return full ? FULL : FIRST_LINE;
	}

	/** The note of an item, or null */
	private static String note(Object item) {
		if (item instanceof Notable) {
			return ((Notable) item).note().get();
		}
		// A plain String is taken as the note itself. Any other item has no note.
		return item instanceof String ? (String) item : null;
	}

	@Override
	public boolean canRender(Object item) {
		return item instanceof Notable || item instanceof String;
	}

	@Override
	public String getHTML(Object item) {
		String note = note(item);
		if (note == null) {
			return "";
		}
		if (!full) {
			// In first-line mode, "ab\ncd" becomes "ab...". A note without a newline is shown
			// whole.
			int end = note.indexOf('\n');
			if (end >= 0) {
				note = note.substring(0, end) + "...";
			}
		}
		// & is escaped first, so the entities made for < and > are not escaped again. Newlines
		// then become line breaks: "a<b\nc" gives "a&lt;b<br>c".
		return note.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>");
	}

	@Override
	public Icon getIcon(Object item) {
		String note = note(item);
		// A note of only whitespace gets no icon, though its text is still rendered.
		return note == null || note.trim().isEmpty() ? null : SeverityRenderer.icon("mimetypes", "text-x-generic");
	}
}
