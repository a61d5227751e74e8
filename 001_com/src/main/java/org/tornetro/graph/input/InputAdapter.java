/*
 * Gives an Input that ignores every mouse event and takes no area, so a subclass overrides only
 * the events it handles; while not placeable, InputDelegator hands it events only when its name is
 * the active one or starts with '+' or '*'.
 */
package org.tornetro.graph.input;

import java.awt.Rectangle;

import org.tornetro.vector.Vec;

/**
 * {@link Input} that ignores every event and is not placeable; override the
 * events of interest.
 */
public class InputAdapter implements Input {

	@Override
	public int placePriority() {
		// Only read when sorting placeable inputs, so unused unless placeable() is overridden.
		return 0;
	}

	@Override
	public boolean placeable() {
		// False keeps it out of the overlay manager's button row, so place() is not called for it.
		return false;
	}

	@Override
	public void place(Rectangle bounds) {
	}

	@Override
	public void click(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
	}

	@Override
	public void press(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
	}

	@Override
	public void release(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
	}

	@Override
	public void drag(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
	}

	@Override
	public void move(Vec point, Vec pixel, Vec data, int buttons, int modifiers) {
	}

	@Override
	public void exited() {
	}

}
