package org.tornetro.properties.change;

import java.util.List;
import java.util.Map;

/**
 * Listens for changes of {@link Changeable}s. Called once per completed change, after the
 * change lock is released.
 */
public interface ChangeListener {

	/**
	 * Called when changes are complete
	 * 
	 * @param initial the changeables where the changes started
	 * @param changes every changeable that changed, with its change
	 */
	public void change(List<Changeable> initial, Map<Changeable, Change> changes);

}
