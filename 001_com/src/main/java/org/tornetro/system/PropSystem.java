package org.tornetro.system;

import org.tornetro.view.update.UpdateManager;

/**
 * The parts of the prop system shared by every prop
 */
public class PropSystem {

	/**
	 * Every prop sharing this system shares one lock and one batch of pending changes.
	 */
	private final ChangeSystem changeSystem = new ChangeSystem();

	private final UpdateManager updateManager = new UpdateManager();

	/**
	 * @return the change system
	 */
	public ChangeSystem getChangeSystem() {
		return changeSystem;
	}

	/**
	 * @return the update manager, through which views ask to be updated after changes
	 */
	public UpdateManager getUpdateManager() {
		return updateManager;
	}

}
