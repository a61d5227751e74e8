package org.tornetro.ui.impl;

import java.awt.CardLayout;
import java.awt.Component;

import javax.swing.JPanel;

import org.tornetro.view.View;

/**
 * A panel showing one of several components at a time, each added under a name. As a
 * {@link View} it edits nothing itself (the views of its components do); disposing it removes
 * its components.
 */
public class Cards implements View
{
	private final CardLayout layout = new CardLayout();

	private final JPanel panel = new JPanel(layout);

	/**
	 * Make empty, transparent cards
	 */
	public Cards()
	{
		panel.setOpaque(false);
	}

	/**
	 * @param name name under which the component is shown
	 * @param component component to add; the first added is shown first
	 */
	public void addComponent(String name, Component component)
	{
		// The name is the key that show uses; CardLayout shows the first component added until
		// show is called.
		panel.add(component, name);
	}

	/**
	 * Show the component added under a name
	 * @param name the name; nothing changes when no component has it
	 */
	public void show(String name)
	{
		layout.show(panel, name);
	}

	/**
	 * @return the panel holding the cards
	 */
	public JPanel getComponent()
	{
		return panel;
	}

	/**
	 * Cards has no edits of its own, so cancel, commit and update do nothing and isEditing is
	 * always false.
	 */
	@Override
	public void cancel()
	{
	}

	@Override
	public void commit()
	{
	}

	@Override
	public boolean isEditing()
	{
		return false;
	}

	@Override
	public void update()
	{
	}

	@Override
	public void dispose()
	{
		// Only removes the components from the panel; they are not disposed here.
		panel.removeAll();
	}
}
