package org.tornetro.util;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;

import org.tornetro.properties.Prop;
import org.tornetro.view.JView;

/**
 * Action that runs a {@link Runnable}, enabled exactly while a Boolean prop
 * is true. As a view its component is a button for the action; disposing it
 * stops it following the prop.
 */
public class EnableAction extends AbstractAction implements JView
{
	private static final long serialVersionUID = 1L;

	private final Runnable runnable;

	private final ActionEnabler enabler;

	private JButton button;

	/**
	 * @param name name of the action
	 * @param icon icon, or null
	 * @param description description, shown as tool tip
	 * @param mnemonic key code of the mnemonic, or 0 or less for none
	 * @param runnable what the action does
	 * @param enabled true while the action is to be enabled
	 */
	public EnableAction(String name, Icon icon, String description, int mnemonic, Runnable runnable,
			Prop<Boolean> enabled)
	{
		super(name, icon);
		putValue(SHORT_DESCRIPTION, description);
		// The key code is stored boxed as an Integer; 0 or less leaves no mnemonic.
		if (mnemonic > 0) putValue(MNEMONIC_KEY, mnemonic);
		this.runnable = runnable;
		// Made last: its constructor already sets this action's enabled state from the prop.
		enabler = new ActionEnabler(this, enabled);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		runnable.run();
	}

	@Override
	public JComponent getComponent()
	{
		// Made on first request; every later call gives the same button.
		if (button == null) button = new JButton(this);
		return button;
	}

	@Override
	public boolean selfNaming()
	{
		return true;
	}

	@Override
	public Format format()
	{
		return Format.SINGLE_LINE;
	}

	@Override
	public void update()
	{
		enabler.update();
	}

	@Override
	public void dispose()
	{
		// Only stops following the prop; the button remains and keeps the last enabled state.
		enabler.dispose();
	}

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
}
