package org.tornetro.properties.change;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The listeners, dependents and metadata of a {@link Changeable}
 */
public interface ChangeableFeatures {

	/**
	 * @param listener told about each completed change of the changeable
	 */
	public void addListener(ChangeListener listener);

	/**
	 * @param listener no longer told about changes
	 */
	public void removeListener(ChangeListener listener);

	/**
	 * @param dependent a changeable that changes when this one changes. This one keeps it
	 *            alive only while it is followed: while it has listeners (but owned listeners,
	 *            which their owner keeps with it), or dependents kept
	 *            alive by it. A dependent that nothing else holds and nothing follows can be
	 *            garbage collected, as nothing could see its changes.
	 */
	public void addChangeableListener(Changeable dependent);

	/**
	 * @param dependent a changeable that changes when this one changes, and that acts on those
	 *            changes: this one keeps it alive whether or not anything else holds it
	 */
	public void addKeptChangeableListener(Changeable dependent);

	/**
	 * @param dependent no longer changed by this one
	 */
	public void removeChangeableListener(Changeable dependent);

	/**
	 * @return the changeables that depend on this one
	 */
	public Set<Changeable> changeableListenerSet();

	/**
	 * @return the listeners
	 */
	public List<ChangeListener> listenerList();

	/**
	 * Work out the change of the changeable caused by changes of changeables it depends on
	 * 
	 * @param changeable the first changeable that caused the change
	 * @param change the change of that changeable
	 * @param upstream the changeables (that this one depends on) that changed
	 * @param upstreamChanges the changes of those changeables
	 * @return the change of this changeable, or null if it does not change
	 */
	public Change internalChange(Changeable changeable, Change change,
			List<Changeable> upstream, Map<Changeable, Change> upstreamChanges);

	/**
	 * @param key metadata to mark the changeable with
	 */
	public void putMetadata(String key);

	/**
	 * @param key metadata
	 * @return true if the changeable is marked with the metadata
	 */
	public boolean hasMetadata(String key);

}
