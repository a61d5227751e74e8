package com.norratro.gutter;

import java.awt.Rectangle;

import javax.swing.plaf.ScrollBarUI;
import javax.swing.plaf.basic.BasicScrollBarUI;

/**
 * The UI for the gutter scroll bar
 */
class GutterScrollBarUI extends BasicScrollBarUI {

	/**
	 * Creates
	 * 
	 * @param ui
	 *            the previous UI (not used)
	 */
	GutterScrollBarUI(ScrollBarUI ui) {
	}

	/**
	 * @return the track bounds
	 */
	Rectangle trackBounds() {
		// Makes the protected track bounds available to the gutter so it can line up with the
		// scroll bar track.
		return getTrackBounds();
	}

}
