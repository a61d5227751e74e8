/*
 * Turns a press, drag and release gesture in graph coordinates into a selection box. Press records
 * the start point, the buttons and the modifiers, and resets the status. Each drag moves the end
 * point and recomputes the box and its IN, OUT or NOTHING status in update(). Release hands the
 * result to the action if either extent is more than 4 units. Other code can read the box and
 * status through box() and status() while the drag is still going.
 */
package org.tornetro.graph.generic.box;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.tornetro.graph.input.Input;
import org.tornetro.vector.Vec;

/**
 * Handles input for a box that is dragged out to select in the graph.
 * 
 * The action is only performed on release when the box is more than
 * 4 units wide or high.
 */
public class BoxHandler implements Input {

	private final BoxAction action;
	private final Rectangle box = new Rectangle();
	private final Point start = new Point();
	private final Point end = new Point();
	private final Point2D pixelStart = new Point2D.Double();
	/**
	 * Reset to NOTHING on press and again after every release, so between gestures readers see no
	 * box.
	 */
	private BoxStatus status = BoxStatus.NOTHING;
	/** The modifiers on start (cursor down) */
	private int modifiersOnStart;
	private int buttons;
	private final BoxDirection direction;
	private final int placePriority;

	

	/**
	 * With BoxDirection.BOTH
	 * @param action
	 */
	public BoxHandler(BoxAction action) 
	{
		this(action, BoxDirection.BOTH, 1);
	}
	
	/**
	 * Create the handler
	 * @param action to perform when finished
	 * @param direction the direction to require
	 * @param placePriority given to the input
	 */
	public BoxHandler(
			BoxAction action, 
			BoxDirection direction, 
			int placePriority) {
		this.action = action;
		this.direction = direction;
		this.placePriority = placePriority;
	}

	@Override
	public int placePriority() {
		return placePriority;
	}
	
	/**
	 * @return status
	 */
	public final BoxStatus status() {
		return status;
	}

	/**
	 * @return box
	 */
	public Rectangle box() {
		return box;
	}

	@Override
	public void click(
			Vec point, 
			Vec location, 
			Vec pixel, 
			int buttons, 
			int modifiers) 
	{
		
	}

	@Override
	public void drag(
			Vec point, 
			Vec location, 
			Vec pixel, 
			int buttons, 
			int modifiers) 
	{
		// Only the end point moves here; start stays where the press put it, so update() always
		// measures from the press point.
		end.setLocation(location.u(), location.v());

		update();
	}

	@Override
	public void move(
			Vec point, 
			Vec location, 
			Vec pixel, 
			int buttons, 
			int modifiers) 
	{
		
	}

	@Override
	public void press(
			Vec point, 
			Vec location, 
			Vec pixel, 
			int buttons, 
			int modifiersOnStart) 
	{
		start.setLocation(location.u(), location.v());
		end.setLocation(start);
		this.buttons = buttons;
		this.modifiersOnStart = modifiersOnStart;
		pixelStart.setLocation(pixel.x(), pixel.y());
		status = BoxStatus.NOTHING;
	}

	@Override
	public void release(
			Vec point, 
			Vec location, 
			Vec pixel, 
			int buttons, 
			int modifiersOnRelease) {
		// The release location is not applied; update() reuses the end point from the last drag. A
		// press and release with no drag in between leaves end equal to start, so the status is
		// NOTHING.
		update();
		// For VERTICAL boxes the width is -1, and for HORIZONTAL boxes the height is -1, so only
		// the real extent can pass this test. For example, a vertical drag of 3 units is dropped.
		if(box.width > 4 || box.height > 4) {
			// The height is the press pixel y minus the release pixel y, measured from the release
			// pixel. It is positive only when the release pixel has the smaller y.
			Rectangle2D.Double pixelBox = new Rectangle2D.Double(pixelStart.getX(), 
					pixel.y(), 
					pixel.x() - pixelStart.getX(), 
					pixelStart.getY() - pixel.y());
			action.act(box, pixelBox, status, this.buttons, modifiersOnStart);
		}
		status = BoxStatus.NOTHING;
	}

	@Override
	public boolean placeable() {
		return false;
	}

	@Override
	public void place(Rectangle bounds) {
		
	}
	
	/**
	 * Only the IN branch writes the box; OUT and NOTHING leave the last IN extent in place. IN
	 * needs a positive extent on each axis the direction requires. OUT needs both x and y to
	 * differ from the start. With BOTH and a start of (10,10), an end of (30,25) gives IN with box
	 * 10,10,20,15, and an end of (5,25) gives OUT.
	 */
	private void update() {
		switch (direction) {
		case BOTH:
			if(end.x > start.x && end.y > start.y ) {
				status = BoxStatus.IN;
				box.x = start.x;
				box.y = start.y;
				box.width = end.x - start.x;
				box.height = end.y - start.y;
			} else if (end.x != start.x && end.y != start.y ) {
				status = BoxStatus.OUT;
			} else {
				status = BoxStatus.NOTHING;
			}
			break;
		case VERTICAL:
			if( end.y > start.y ) {
				status = BoxStatus.IN;
				// A value of -1 marks an axis the direction ignores; BoxOverlay.clip stretches it
				// across the paint bounds.
				box.x = -1;
				box.y = start.y;
				box.width = -1;
				box.height = end.y - start.y;
			} else if (end.x != start.x && end.y != start.y ) {
				status = BoxStatus.OUT;
			} else {
				status =  BoxStatus.NOTHING;
			}
			break;
		case HORIZONTAL:
			if( end.x > start.x  ) {
				status = BoxStatus.IN;
				box.x = start.x;
				box.y = -1;
				box.width = end.x - start.x;
				box.height = -1;
			} else if (end.x != start.x && end.y != start.y ) {
				status = BoxStatus.OUT;
			} else {
				status =  BoxStatus.NOTHING;
			}
			break;
			
		default: break;
		}
	}

	@Override
	public void exited() {
		// Nothing for now
	}
}
