/*
 * Turns a mouse press, drag and release into a rectangle in the location2 coordinates and hands it
 * to a BoxAction. press records the start and resets status; each drag moves the end, and update
 * recomputes box and status. release recomputes once more, calls the action if the box is large
 * enough, then resets status to NOTHING. BoxOverlay reads box and status while dragging, so both
 * are shared mutable state that this handler alone writes.
 */
package org.tornetro.graph.box;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.tornetro.graph.input.Input;
import org.tornetro.vector.Vec;

/**
 * Handler for a rectangular region which can be used to scope
 * other actions
 */
public class BoxHandler implements Input
{
    
    private final BoxAction action;
    
    /**
     * Reused across drags and returned by box() as the same object; update writes it only on the
     * IN path, so after an OUT or NOTHING drag it still holds the last IN rectangle.
     */
    private final Rectangle box = new Rectangle();
    
    private final Point start = new Point();
    
    private final Point end = new Point();
    
    private final Point2D pixelStart = new Point2D.Double();
    
    /**
     * IN while dragging toward larger coordinates on the handled axes, OUT for other directions,
     * NOTHING when idle or when an axis has zero extent.
     */
    private BoxStatus status = BoxStatus.NOTHING;
    
    private int modifiersOnStart;
    
    private int buttons;
    
    private final BoxDirection direction;
    
    private final int placePriority;
    
    /**
     * Defaults to both axes and a place priority of 1.
     */
    public BoxHandler(BoxAction action) {
        this(action, BoxDirection.BOTH, 1);
    }
    
    public BoxHandler(BoxAction action, BoxDirection direction, int placePriority) {
        this.action = action;
        this.direction = direction;
        this.placePriority = placePriority;
    }

    @Override
    public int placePriority()
    {
        return placePriority;
    }
    
    public final BoxStatus status() {
        return status;
    }
    
    public Rectangle box() {
        return box;
    }

    @Override
    public void place(Rectangle bounds)
    {
        // Not placeable
    }

    @Override
    public boolean placeable()
    {
        return false;
    }

    @Override
    public void click(Vec location, Vec location2, Vec pixelLocation,
            int buttons, int modifiers)
    {
        // Ignore click
    }

    @Override
    public void drag(Vec location, Vec location2, Vec pixelLocation,
            int buttons, int modifiers)
    {
        // Point.setLocation with doubles rounds to the nearest int, so box is measured in whole
        // units.
        end.setLocation(location2.u(), location2.v());
        update();
    }

    @Override
    public void exited()
    {
    }

    @Override
    public void move(Vec location, Vec location2, Vec pixelLocation,
            int buttons, int modifiers)
    {
    }

    @Override
    public void press(Vec location, Vec location2, Vec pixelLocation,
            int buttons, int modifiers)
    {
        // Start and end coincide here, so update would give NOTHING until a drag moves the end.
        start.setLocation(location2.u(), location2.v());
        end.setLocation(start);
        this.buttons = buttons;
        this.modifiersOnStart = modifiers;
        pixelStart.setLocation(pixelLocation.x(), pixelLocation.y());
        status = BoxStatus.NOTHING;
    }

    @Override
    public void release(Vec location, Vec location2, Vec pixelLocation,
            int buttons, int modifiers)
    {   
        // release does not move end, so this uses the end from the last drag event.
        update();
        
        // Only bother acting if the width or height is > 4
        // to avoid accidental drags
        if (box.width > 4 || box.height > 4) {
            // Built from the press pixel and the release pixel, with y taken at release and height
            // as start y minus release y, so its signs follow the drag direction.
            Rectangle2D.Double pixelBox = new Rectangle2D.Double(pixelStart.getX(),
                    pixelLocation.y(),
                    pixelLocation.x() - pixelStart.getX(),
                    pixelStart.getY() - pixelLocation.y());
            // Here buttons is the release parameter shadowing the field, while the modifiers are
            // those held at press.
            action.act(box, pixelBox, status, buttons, modifiersOnStart);
        }
        // Resetting lets BoxOverlay begin fading the box out.
        status = BoxStatus.NOTHING;
    }
    
    /**
     * Example for BOTH: start (10,10) and end (30,25) give IN with box (10,10,20,15); end (5,25)
     * gives OUT; end (10,25) gives NOTHING.
     */
    private void update() {
        switch (direction) {
        
        case BOTH:
            if (end.x > start.x && end.y > start.y) {
                // Dragging in the default direction
                status = BoxStatus.IN;
                box.x = start.x;
                box.y = start.y;
                box.width = end.x - start.x;
                box.height = end.y - start.y;
            } else if (end.x == start.x || end.y == start.y) {
                status = BoxStatus.NOTHING;
            } else {
                // Otherwise we must be outside the default drag
                status = BoxStatus.OUT;
            }
            break;
        
        case VERTICAL:
            if (end.y > start.y) {
                // Dragging in the default direction
                status = BoxStatus.IN;
                // -1 marks the unconstrained axis; BoxOverlay.clip replaces it with the plot
                // bounds, and the size check in release then depends only on height.
                box.x = -1;
                box.y = start.y;
                box.width = -1;
                box.height = end.y - start.y;
            } else if (end.x == start.x || end.y == start.y) {
                status = BoxStatus.NOTHING;
            } else {
                // Otherwise we must be outside the default drag
                status = BoxStatus.OUT;
            }
            break;
        
        case HORIZONTAL:
            if (end.x > start.x) {
                // Dragging in the default direction
                status = BoxStatus.IN;
                // Mirror of VERTICAL: y and height become -1, leaving width to decide whether
                // release acts.
                box.x = start.x;
                box.y = -1;
                box.width = end.x - start.x;
                box.height = -1;
            } else if (end.x == start.x || end.y == start.y) {
                status = BoxStatus.NOTHING;
            } else {
                // Otherwise we must be outside the default drag
                status = BoxStatus.OUT;
            }
            break;
        
        }
    }
}
