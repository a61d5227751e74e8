package org.tornetro.properties.change.impl;

import java.util.List;
import java.util.Map;

import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;

/**
 * How a {@link Changeable} responds to changes of the changeables it depends on, see
 * {@link ChangeableFeatures#internalChange(Changeable, Change, List, Map)}
 */
public interface InternalChangeImplementation {

	/**
	 * @param changeable the first changeable that caused the change
	 * @param change the change of that changeable
	 * @param upstream the changeables (that this one depends on) that changed
	 * @param upstreamChanges the changes of those changeables
	 * @return the change of this changeable, or null if it does not change
	 */
	public Change internalChange(Changeable changeable, Change change,
			List<Changeable> upstream, Map<Changeable, Change> upstreamChanges);

}
