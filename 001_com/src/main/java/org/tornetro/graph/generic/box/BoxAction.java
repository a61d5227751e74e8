/*
 * Callback run with the finished selection box, its pixel rectangle, status, buttons and
 * modifiers.
 */
package org.tornetro.graph.generic.box;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

public interface BoxAction {
	
	public void act(Rectangle box, Rectangle2D pixelBox, BoxStatus status, int buttons, int modifiers);
	
}
