package org.tornetro.graph.input;

import java.awt.Rectangle;

import org.tornetro.vector.Vec;

/**
 * Mouse input to a graph. Each event gives: the point where the mouse went
 * down (during a drag or at its release; else the mouse position), the mouse
 * position, both in pixels of the graph component, and the mouse position in
 * data space (see {@link org.tornetro.graph.generic.DataSpaceTransform}); then
 * the mouse button of the event and the modifiers (as in
 * {@link java.awt.event.InputEvent#getModifiersEx()}).
 */
public interface Input {

	/**
	 * @return priority for placing; placeable inputs with lower priority are
	 *         placed first
	 */
	public int placePriority();

	/**
	 * @return true if the input takes an area of the graph (a button)
	 */
	public boolean placeable();

	/**
	 * @param bounds area of the graph component given to the input
	 */
	public void place(Rectangle bounds);

	/**
	 * For a click, point is the mouse position, the same as pixel.
	 */
	public void click(Vec point, Vec pixel, Vec data, int buttons, int modifiers);

	/**
	 * For a press, point is where the mouse went down, the same as pixel.
	 */
	public void press(Vec point, Vec pixel, Vec data, int buttons, int modifiers);

	public void release(Vec point, Vec pixel, Vec data, int buttons, int modifiers);

	/**
	 * point stays where the mouse went down, through every drag until the release.
	 */
	public void drag(Vec point, Vec pixel, Vec data, int buttons, int modifiers);

	/**
	 * buttons is the button of the event, so for a move it is usually NOBUTTON.
	 */
	public void move(Vec point, Vec pixel, Vec data, int buttons, int modifiers);

	/**
	 * The mouse has left the graph
	 */
	public void exited();

}
