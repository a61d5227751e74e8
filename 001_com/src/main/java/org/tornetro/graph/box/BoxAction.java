package org.tornetro.graph.box;

import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

/**
 * Interface defining something that can act on a rectangular region
 */
public interface BoxAction
{
    
    /**
     * Act on a box
     * 
     * @param box to operate over, in data coordinates
     * @param pixelBox the same box, but in pixel coordinates
     * @param status box status - this is the same as the status of
     * the causing BoxHandler, just passed as further information
     * @param buttons the buttons held down, if any
     * @param modifiers the modifiers held down, if any
     */
    public void act(Rectangle box, Rectangle2D pixelBox, BoxStatus status, int buttons, int modifiers);

}
