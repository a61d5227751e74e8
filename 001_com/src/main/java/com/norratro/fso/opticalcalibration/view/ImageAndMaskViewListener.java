package com.norratro.fso.opticalcalibration.view;

import org.tornetro.vector.Vec;

/**
 * Listens for mouse events from {@link ImageAndMaskView}s
 */
public interface ImageAndMaskViewListener {

	/**
	 * A mouse event occurs
	 * 
	 * @param pos
	 *            The position on the display panel, scaled to the actual image
	 *            size
	 * @param mouseButton
	 *            the mouse button that was pressed
	 */
	void mouseEvent(Vec pos, int mouseButton);

}
