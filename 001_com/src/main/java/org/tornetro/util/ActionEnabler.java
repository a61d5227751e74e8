package org.tornetro.util;

import java.util.List;
import java.util.Map;

import javax.swing.Action;

import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.view.View;
import org.tornetro.view.update.UpdateManager;

/**
 * {@link View} keeping an action enabled exactly while a Boolean prop is true
 */
public class ActionEnabler implements View, ChangeListener
{
	private final Action action;

	private final Prop<Boolean> enabled;

	private final UpdateManager updateManager;

	/**
	 * @param action action to enable and disable
	 * @param enabled true while the action is to be enabled
	 */
	public ActionEnabler(Action action, Prop<Boolean> enabled)
	{
		this.action = action;
		this.enabled = enabled;
		// The prop system's update manager decides when update runs.
		updateManager = Props.getPropSystem().getUpdateManager();
		updateManager.registerUpdatable(this);
		enabled.features().addListener(this);
		// Sets the action's state at once, not only after the first change.
		update();
	}

	@Override
	public void change(List<Changeable> changed, Map<Changeable, Change> changes)
	{
		// Only asks for an update; the action is changed in update when the manager runs it.
		updateManager.updateRequiredBy(this);
	}

	@Override
	public void update()
	{
		// A null value disables the action.
		action.setEnabled(Boolean.TRUE.equals(enabled.get()));
	}

	@Override
	public void dispose()
	{
		// Afterwards neither the prop nor the update manager calls back into this enabler.
		enabled.features().removeListener(this);
		updateManager.deregisterUpdatable(this);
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
