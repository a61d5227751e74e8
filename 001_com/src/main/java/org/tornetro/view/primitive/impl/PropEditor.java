package org.tornetro.view.primitive.impl;

import java.util.Arrays;

import org.tornetro.info.PropEditability;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.exception.InvalidValueException;
import org.tornetro.view.impl.ChangeableView;

/**
 * Base of the editors of a single {@link Prop}: shows the prop's value,
 * writes the user's edits to it (a value the prop refuses is dropped and the
 * prop's value shown again), and is disabled while the prop is read-only or
 * the lock prop holds true.
 * 
 * @param <T> type of value edited
 */
abstract class PropEditor<T> extends ChangeableView {

	/** The prop edited */
	protected final Prop<T> prop;

	/** Lock: editing is disabled while it holds true; may be null */
	private final Prop<Boolean> locked;

	/** True while the display is being set from the prop */
	protected boolean updating = false;

	/**
	 * Subclasses call {@link #start()} once their component exists
	 * 
	 * @param prop the prop to edit
	 * @param locked lock prop, or null for never locked
	 */
	protected PropEditor(Prop<T> prop, Prop<Boolean> locked) {
		this.prop = prop;
		this.locked = locked;
	}

	/**
	 * Show the current state and start following the props
	 * 
	 * @param others other changeables shown
	 */
	protected void start(Changeable... others) {
		// The prop and the lock go after the others. For example, two others give an array of
		// four, with the prop at 2 and the lock at 3. The lock may be null, so the last slot may
		// hold null.
		Changeable[] all = Arrays.copyOf(others, others.length + 2);
		all[others.length] = prop;
		all[others.length + 1] = locked;
		follow(all);
	}

	/**
	 * Show a value of the prop
	 * 
	 * @param value the value
	 */
	protected abstract void show(T value);

	/**
	 * @param enabled whether the user may edit
	 */
	protected abstract void setEditable(boolean enabled);

	/**
	 * Write a value to the prop; if the prop refuses it, its own value is
	 * shown again
	 * 
	 * @param value the value
	 * @return true if the prop accepted the value
	 */
	protected boolean write(T value) {
		// Stays true unless the prop throws InvalidValueException on the value.
		boolean accepted = true;
		try {
			prop.set(value);
		} catch (InvalidValueException e) {
			accepted = false;
		}
		// The prop's value is shown whether or not it was accepted, so a refused value is replaced
		// on screen. While it is shown, updating is true, so a subclass commit skips the change of
		// display.
		updating = true;
		try {
			show(prop.get());
		} finally {
			updating = false;
		}
		return accepted;
	}

	/**
	 * @return true if the user may edit now
	 */
	protected boolean editable() {
		return prop.getEditability() != PropEditability.READ_ONLY
			&& (locked == null || !Boolean.TRUE.equals(locked.get()));
	}

	@Override
	public void update() {
		// Keeps a subclass commit from writing the display change back to the prop.
		updating = true;
		try {
			show(prop.get());
			setEditable(editable());
		} finally {
			updating = false;
		}
	}

	@Override
	public void cancel() {
		// Discards any edit by showing the prop's value again.
		update();
	}
}
