package org.tornetro.io;

import java.awt.FontMetrics;

import org.tornetro.view.info.Named;

/**
 * Makes labels that tell apart items of the same name by their associated files.
 */
public final class FileNameUniquifier {

	private static final String ELLIPSIS = "...";

	private FileNameUniquifier() {
	}

	/**
	 * Label an item by its name, followed by the path of its associated file when another item
	 * has the same name, shortened in the middle to fit a width.
	 * @param <T> type of the items
	 * @param item item to label
	 * @param items all items shown beside it
	 * @param width width available, in pixels
	 * @param metrics metrics of the font used
	 * @return the label
	 */
	public static <T extends Named & HasAssociatedFile> String uniquify(T item, Iterable<T> items, int width,
			FontMetrics metrics) {
		String name = item.name().get();
		String label = name;
		for (T other : items) {
			// The comparison is by identity, so the item itself within items is skipped; an item
			// with a null name is never matched.
			if (other != item && name != null && name.equals(other.name().get())) {
				String path = item.associatedFilePath().get();
				// An item without a path keeps its plain name even when another has the same one.
				if (path != null) {
					label = name + " (" + path + ")";
				}
				// One other item with the same name is enough.
				break;
			}
		}
		return shorten(label, width, metrics);
	}

	/**
	 * Replace the middle of a text by an ellipsis until it fits a width
	 */
	private static String shorten(String text, int width, FontMetrics metrics) {
		if (text == null || metrics.stringWidth(text) <= width) {
			return text;
		}
		int keep = text.length();
		String shortened;
		do {
			keep--;
			int head = keep / 2;
			// For example, keep 9 keeps the first 4 and the last 5 characters around the ellipsis.
			shortened = text.substring(0, head) + ELLIPSIS + text.substring(text.length() - (keep - head));
		} while (keep > 0 && metrics.stringWidth(shortened) > width);
		return shortened;
	}
}
