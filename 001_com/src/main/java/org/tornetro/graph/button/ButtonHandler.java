/*
 * Turns pointer input into the state of a Swing DefaultButtonModel, so a rectangle on a graph acts
 * as a button. A press inside the placed bounds presses and arms the model. A release unpresses
 * it, which fires the registered action listeners only if the model is still armed, and any drag
 * disarms it first. Rollover follows whether the event's start point lies inside the bounds.
 */
package org.tornetro.graph.button;

import java.awt.Rectangle;
import java.awt.event.ActionListener;

import javax.swing.ButtonModel;
import javax.swing.DefaultButtonModel;

import org.tornetro.graph.input.Input;
import org.tornetro.vector.Vec;

public class ButtonHandler implements Input
{
	private final DefaultButtonModel model = new DefaultButtonModel();
	
	private Rectangle bounds;
	
	private final int placePriority;
	
	public ButtonHandler(int placePriority)
	{
		this.placePriority = placePriority;
		// Stays empty until place is called, so press and move register no hit before then.
		bounds = new Rectangle();
	}

	@Override
	public int placePriority()
	{
		return placePriority;
	}

	@Override
	public void click(Vec start, Vec current, Vec delta, int button,
			int onDown)
	{
		// Ignore
	}

	@Override
	public void drag(Vec start, Vec current, Vec delta, int button,
			int onDown)
	{
		// If we are armed, then if we are dragged anywhere then disarm us
		model.setArmed(false);
	}

	@Override
	public void exited()
	{
		// Ignore
	}

	@Override
	public void move(Vec start, Vec current, Vec delta, int button,
			int onDown)
	{
		// The start point is tested, not current.
		model.setRollover(bounds.contains(start.u(), start.v()));
	}

	@Override
	public void place(Rectangle bounds)
	{
		this.bounds = bounds;
	}

	@Override
	public boolean placeable()
	{
		return true;
	}

	@Override
	public void press(Vec start, Vec current, Vec delta, int button,
			int onDown)
	{
		if(bounds.contains(start.u(), start.v()))
		{
			model.setPressed(true);
			model.setArmed(true);
		}
	}

	@Override
	public void release(Vec start, Vec current, Vec delta, int button,
			int onDown)
	{
		// If pressed, then release
		// If we were armed, then we should send events
		model.setPressed(false);
		// Must come after setPressed(false), because DefaultButtonModel fires its action on
		// unpressing only while armed.
		model.setArmed(false);
	}
	
	public void addActionListener(ActionListener listener)
	{
		model.addActionListener(listener);
	}
	
	public void removeActionListener(ActionListener listener)
	{
		model.removeActionListener(listener);
	}

	public boolean isPressed()
	{
		return model.isPressed();
	}

	public boolean isRollover()
	{
		return model.isRollover();
	}
	
	public boolean isSelected()
	{
		return model.isSelected();
	}
	
	public Rectangle bounds()
	{
		// Returns the same rectangle that place stored, not a copy.
		return bounds;
	}
	
	public ButtonModel getModel()
	{
		return model;
	}
	
}
