package org.tornetro.properties.change.impl;

import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.system.Props;
import org.tornetro.util.WeakIdentityDictionary;

/**
 * Default {@link ChangeableFeatures}, handing internal changes to an
 * {@link InternalChangeImplementation}. Listeners and kept dependents are held strongly; other
 * dependents are held weakly while nothing follows them (no listeners but {@link OwnedListener}s,
 * and no dependents held by them), so that derived changeables nobody uses can be garbage
 * collected.
 */
public class ChangeableFeaturesDefault implements ChangeableFeatures {

	/**
	 * A listener whose owner holds the changeables it listens to for as long as it listens: it
	 * doesn't make them followed, so what they depend on doesn't keep them, nor its owner, alive
	 */
	public interface OwnedListener extends ChangeListener {
	}

	private final InternalChangeImplementation internalChangeImplementation;
	private final Changeable changeable;
	private final List<ChangeListener> listeners = new ArrayList<ChangeListener>();

	/**
	 * Dependents held strongly, each mapped to true if kept whether followed or not; null until
	 * needed
	 */
	private Map<Changeable, Boolean> held = null;

	/** Dependents held weakly, as they are not followed; null until needed */
	private WeakIdentityDictionary<Changeable, Boolean> unheld = null;

	/** The features of the changeables this one is a dependent of; null until needed */
	private List<ChangeableFeaturesDefault> upstream = null;

	/** True while this changeable has listeners or dependents held strongly */
	private boolean followed = false;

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
		// Adding a listener that is not an OwnedListener can make this changeable followed, so
		// refresh runs under the same lock.
		Props.acquire();
		try {
			listeners.add(listener);
			refresh();
		} finally {
			Props.release();
		}
	}

	@Override
	public void removeListener(ChangeListener listener) {
		Props.acquire();
		try {
			listeners.remove(listener);
			refresh();
		} finally {
			Props.release();
		}
	}

	@Override
	public void addChangeableListener(Changeable dependent) {
		add(dependent, false);
	}

	@Override
	public void addKeptChangeableListener(Changeable dependent) {
		add(dependent, true);
	}

	private void add(Changeable dependent, boolean kept) {
		Props.acquire();
		try {
			// A dependent already held strongly stays so. Kept only ever turns on: a plain add
			// after a kept add leaves it kept.
			Boolean wasKept = held == null ? null : held.get(dependent);
			if (wasKept != null) {
				held.put(dependent, wasKept || kept);
				return;
			}
			// A plain add of a weakly held dependent changes nothing. A kept add moves it to the
			// strong hold.
			if (unheld != null && unheld.get(dependent) != null) {
				if (!kept) {
					return;
				}
				unheld.remove(dependent);
				held().put(dependent, kept);
			} else {
				ChangeableFeaturesDefault features = featuresOf(dependent);
				// Without its own features there is no way to learn when the dependent becomes
				// followed, so it is held strongly.
				if (features != null && features.changeable != dependent) {
					// Features shared with another changeable: not known when followed
					features = null;
				}
				if (features != null) {
					// Recording this as upstream lets the dependent's refresh tell this one when
					// its followed state changes.
					features.upstream().add(this);
				}
				// Held weakly only when not kept, when its following is known, and when nothing
				// follows it yet.
				if (kept || features == null || features.followed) {
					held().put(dependent, kept);
				} else {
					unheld().put(dependent, Boolean.TRUE);
				}
			}
			// A new strongly held dependent may make this changeable followed.
			refresh();
		} finally {
			Props.release();
		}
	}

	@Override
	public void removeChangeableListener(Changeable dependent) {
		Props.acquire();
		try {
			// An unknown dependent leaves nothing to undo and needs no refresh.
			if ((held == null || held.remove(dependent) == null)
					&& (unheld == null || unheld.remove(dependent) == null)) {
				return;
			}
			ChangeableFeaturesDefault features = featuresOf(dependent);
			if (features != null && features.upstream != null) {
				features.upstream.remove(this);
			}
			refresh();
		} finally {
			Props.release();
		}
	}

	@Override
	public Set<Changeable> changeableListenerSet() {
		Props.acquire();
		try {
			Set<Changeable> dependents = Collections.newSetFromMap(new IdentityHashMap<Changeable, Boolean>());
			if (held != null) {
				dependents.addAll(held.keySet());
			}
			if (unheld != null) {
				dependents.addAll(unheld.keys());
			}
			// Returns a snapshot, not a live view. It is empty when there are no dependents.
			return dependents.isEmpty() ? Collections.<Changeable>emptySet() : Collections.unmodifiableSet(dependents);
		} finally {
			Props.release();
		}
	}

	/**
	 * @return a new list of the dependents held strongly: those followed, kept, or whose
	 *         following is not known
	 */
	public List<Changeable> heldDependents() {
		Props.acquire();
		try {
			return held == null ? new ArrayList<Changeable>(0) : new ArrayList<Changeable>(held.keySet());
		} finally {
			Props.release();
		}
	}

	/**
	 * @return weak references to the dependents held weakly: nothing follows them, nor any
	 *         changeable depending on them
	 */
	public List<Reference<Changeable>> unheldDependents() {
		Props.acquire();
		try {
			return unheld == null ? Collections.<Reference<Changeable>>emptyList() : unheld.keyReferences();
		} finally {
			Props.release();
		}
	}

	private static ChangeableFeaturesDefault featuresOf(Changeable changeable) {
		ChangeableFeatures features = changeable.features();
		return features instanceof ChangeableFeaturesDefault ? (ChangeableFeaturesDefault) features : null;
	}

	private Map<Changeable, Boolean> held() {
		if (held == null) {
			held = new IdentityHashMap<Changeable, Boolean>(4);
		}
		return held;
	}

	private WeakIdentityDictionary<Changeable, Boolean> unheld() {
		if (unheld == null) {
			unheld = new WeakIdentityDictionary<Changeable, Boolean>();
		}
		return unheld;
	}

	private List<ChangeableFeaturesDefault> upstream() {
		if (upstream == null) {
			upstream = new ArrayList<ChangeableFeaturesDefault>(1);
		}
		return upstream;
	}

	/**
	 * Note whether this changeable is followed, and when that changes tell the changeables it
	 * depends on, so that they hold it strongly just while it is followed
	 */
	private void refresh() {
		// Followed while any dependent is held strongly or any listener is not an OwnedListener.
		boolean now = held != null && !held.isEmpty();
		for (int i = 0; !now && i < listeners.size(); i++) {
			now = !(listeners.get(i) instanceof OwnedListener);
		}
		// Only a transition is passed upstream, so repeated adds don't walk the chain again.
		if (now == followed) {
			return;
		}
		followed = now;
		if (upstream != null) {
			// A copy, so the loop is not disturbed if the calls below change this list.
			for (ChangeableFeaturesDefault source : new ArrayList<ChangeableFeaturesDefault>(upstream)) {
				source.dependentFollowed(changeable, now);
			}
		}
	}

	/**
	 * @param dependent a dependent that became followed or stopped being followed
	 * @param now whether it is followed now
	 */
	private void dependentFollowed(Changeable dependent, boolean now) {
		// Only a weakly held dependent moves to the strong hold. One already held strongly, or
		// unknown here, is left as it is.
		if (now) {
			if ((held != null && held.containsKey(dependent)) || unheld == null
					|| unheld.remove(dependent) == null) {
				return;
			}
			held().put(dependent, false);
		} else {
			// Only dependents held for being followed (false) go back to the weak hold. Kept ones
			// (true) stay held strongly.
			if (held == null || !Boolean.FALSE.equals(held.get(dependent))) {
				return;
			}
			held.remove(dependent);
			unheld().put(dependent, Boolean.TRUE);
		}
		// Moving a dependent in or out of the strong hold can change whether this one is followed,
		// so the change travels up the chain.
		refresh();
	}

	@Override
	public List<ChangeListener> listenerList() {
		// A read-only view of the live list, read without the lock.
		return Collections.unmodifiableList(listeners);
	}

	@Override
	public Change internalChange(Changeable changeable, Change change,
			List<Changeable> upstream, Map<Changeable, Change> upstreamChanges) {
		return internalChangeImplementation.internalChange(changeable, change, upstream, upstreamChanges);
	}

	/**
	 * Metadata is guarded by this object's monitor, not the change lock.
	 */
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
