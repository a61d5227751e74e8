/*
 * Drives a Swing DefaultButtonModel from graph mouse events inside a placed rectangle, so
 * listeners get action events as they would from a Swing button. Moving the cursor updates
 * rollover, and a press inside the bounds presses and arms the model. Dragging disarms it, and
 * releasing unpresses it. The model fires its action when it is unpressed while still armed.
 */
package org.tornetro.graph.generic.button;

import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;

import org.tornetro.graph.input.Input;
import org.tornetro.vector.Vec;

public class ButtonHandler implements Input {
	
	private final DefaultButtonModel model = new DefaultButtonModel();
	/**
	 * Empty until place() stores the caller's rectangle, so no press or rollover registers before
	 * placement.
	 */
	private Rectangle bounds;
	private final int placePriority;
		
	public ButtonHandler(int placePriority) {
		this.placePriority = placePriority;
		this.bounds = new Rectangle();
	}
	
	@Override
	public int placePriority() {
		return placePriority;
	}
	@Override
	public void click(Vec point, Vec location, Vec pixel, int buttons, int modifiers) {
		
	}

	@Override
	public void drag(Vec point, Vec location, Vec pixel, int buttons, int modifiers) {
		// Disarming here means a press followed by any drag fires no action on release.
		model.setArmed(false);
	}

	@Override
	public void move(Vec point, Vec location, Vec pixel, int buttons, int modifiers) {
		model.setRollover(bounds.contains(point.u(), point.v()));
	}

	@Override
	public void press(Vec point, Vec location, Vec pixel, int buttons, int modifiers) {
		if(bounds.contains(point.u(), point.v())) {
			model.setPressed(true);
			model.setArmed(true);
		}
	}

	@Override
	public void release(Vec point, Vec location, Vec pixel, int buttons, int modifiers) {
		// The order matters: the model fires only when pressed is cleared while still armed.
		// Disarming first would stop the action from ever firing.
		model.setPressed(false);
		model.setArmed(false);
	}

	public void addActionListener(ActionListener listener) {
		model.addActionListener(listener);
	}
	
	public void removeActionListener(ActionListener listener) {
		model.removeActionListener(listener);
	}
	
	public boolean isPressed() {
		return model.isPressed();
	}
	
	public boolean isRollover() {
		return model.isRollover();
	}
	
	public boolean isSelected() {
		return model.isSelected();
	}
	
	public Rectangle bounds(){
		return bounds;
	}

	/**
	 * Get the model - this is valid for this button's life only 
	 * @return {@link ButtonModel}
	 */
	public ButtonModel getModel() {
		return model;
	}

	@Override
	public boolean placeable() {
		return true;
	}

	@Override
	public void place(Rectangle bounds) {
		this.bounds = bounds;
	}

	@Override
	public void exited() {
		// Nothing for now
	}
}
