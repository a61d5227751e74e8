package org.tornetro.system;

/**
 * The parts of the prop system shared by every prop
 */
public class PropSystem {

	private final ChangeSystem changeSystem = new ChangeSystem();

	/**
	 * @return the change system
	 */
	public ChangeSystem getChangeSystem() {
		return changeSystem;
	}

}
