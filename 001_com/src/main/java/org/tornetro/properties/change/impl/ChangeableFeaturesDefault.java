package org.tornetro.properties.change.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.system.Props;

/**
 * Default {@link ChangeableFeatures}, handing internal changes to an
 * {@link InternalChangeImplementation}
 */
public class ChangeableFeaturesDefault implements ChangeableFeatures {

	private final InternalChangeImplementation internalChangeImplementation;
	private final Changeable changeable;
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();
	private final Set<Changeable> dependents = new IdentityHashSet<Changeable>();
	private Set<String> metadata = null;

	/**
	 * @param internalChangeImplementation works out changes caused by upstream changes
	 * @param changeable the changeable these are the features of
	 */
	public ChangeableFeaturesDefault(InternalChangeImplementation internalChangeImplementation,
			Changeable changeable) {
		this.internalChangeImplementation = internalChangeImplementation;
		this.changeable = changeable;
	}

	/**
	 * @return the changeable these are the features of
	 */
	public Changeable getChangeable() {
		return changeable;
	}

	@Override
	public void addListener(ChangeListener listener) {
		Props.acquire();
		try {
			listeners.add(listener);
		} finally {
			Props.release();
		}
	}

	@Override
	public void removeListener(ChangeListener listener) {
		Props.acquire();
		try {
			listeners.remove(listener);
		} finally {
			Props.release();
		}
	}

	@Override
	public void addChangeableListener(Changeable dependent) {
		Props.acquire();
		try {
			dependents.add(dependent);
		} finally {
			Props.release();
		}
	}

	@Override
	public void removeChangeableListener(Changeable dependent) {
		Props.acquire();
		try {
			dependents.remove(dependent);
		} finally {
			Props.release();
		}
	}

	@Override
	public Set<Changeable> changeableListenerSet() {
		return Collections.unmodifiableSet(dependents);
	}

	@Override
	public List<ChangeListener> listenerList() {
		return Collections.unmodifiableList(listeners);
	}

	@Override
	public Change internalChange(Changeable changeable, Change change,
			List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
		return internalChangeImplementation.internalChange(changeable, change, upstream, upstreamChanges);
	}

	@Override
	public synchronized void putMetadata(String key) {
		if (metadata == null) {
			metadata = new HashSet<String>();
		}
		metadata.add(key);
	}

	@Override
	public synchronized boolean hasMetadata(String key) {
		return metadata != null && metadata.contains(key);
	}
}
