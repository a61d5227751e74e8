package org.tornetro.system;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;

import org.tornetro.collection.impl.IdentityHashSet;
import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeListener;
import org.tornetro.properties.change.Changeable;

/**
 * Runs changes: one reentrant lock guards every read and change of every changeable, a change
 * is carried at once to every changeable that depends on it, and listeners hear of the
 * changes when the outermost holder releases the lock.
 */
public class ChangeSystem {

	private final ReentrantLock lock = new ReentrantLock();

	/** Changeables where the pending changes started, in order */
	private final List<Changeable> pendingInitial = new ArrayList<Changeable>();

	/** Changeables with pending changes, in order of first change */
	private final List<Changeable> pendingOrder = new ArrayList<Changeable>();

	/** The pending changes, waiting for listeners */
	private final Map<Changeable, Change> pendingChanges = new IdentityHashMap<Changeable, Change>();

	/**
	 * Take the lock
	 */
	public void acquire() {
		lock.lock();
	}

	/**
	 * Give up the lock; when this was the outermost hold, tell listeners of the changes made
	 * while it was held
	 */
	public void release() {
		if (lock.getHoldCount() != 1 || pendingOrder.isEmpty()) {
			lock.unlock();
			return;
		}
		List<Changeable> initial;
		Map<Changeable, Change> changes;
		List<ChangeListener> listeners = new ArrayList<ChangeListener>();
		try {
			initial = Collections.unmodifiableList(new ArrayList<Changeable>(pendingInitial));
			Map<Changeable, Change> copy = new IdentityHashMap<Changeable, Change>(pendingChanges);
			changes = Collections.unmodifiableMap(copy);
			Set<ChangeListener> seen = new IdentityHashSet<ChangeListener>();
			for (Changeable changeable : pendingOrder) {
				for (ChangeListener listener : changeable.features().listenerList()) {
					if (seen.add(listener)) {
						listeners.add(listener);
					}
				}
			}
			pendingInitial.clear();
			pendingOrder.clear();
			pendingChanges.clear();
		} finally {
			lock.unlock();
		}
		for (ChangeListener listener : listeners) {
			listener.change(initial, changes);
		}
	}

	/**
	 * Start reading a changeable
	 * 
	 * @param changeable the changeable read
	 */
	public void prepareRead(Changeable changeable) {
		acquire();
	}

	/**
	 * End reading a changeable
	 * 
	 * @param changeable the changeable read
	 */
	public void concludeRead(Changeable changeable) {
		release();
	}

	/**
	 * Start changing a changeable
	 * 
	 * @param changeable the changeable changed
	 */
	public void prepareChange(Changeable changeable) {
		acquire();
	}

	/**
	 * End changing a changeable
	 * 
	 * @param changeable the changeable changed
	 */
	public void concludeChange(Changeable changeable) {
		release();
	}

	/**
	 * Carry a change of a changeable to every changeable depending on it, in an order where
	 * each changeable comes after those it depends on. Call between
	 * {@link #prepareChange(Changeable)} and {@link #concludeChange(Changeable)}.
	 * 
	 * @param root the changeable that changed
	 * @param change its change
	 */
	public void propagateChange(Changeable root, Change change) {
		acquire();
		try {
			// Find every dependent, recording the links as they are now
			List<Changeable> order = new ArrayList<Changeable>();
			Map<Changeable, List<Changeable>> upstream = new IdentityHashMap<Changeable, List<Changeable>>();
			Map<Changeable, List<Changeable>> downstream = new IdentityHashMap<Changeable, List<Changeable>>();
			Map<Changeable, Integer> waiting = new IdentityHashMap<Changeable, Integer>();
			order.add(root);
			waiting.put(root, 0);
			for (int i = 0; i < order.size(); i++) {
				Changeable from = order.get(i);
				List<Changeable> to = new ArrayList<Changeable>(from.features().changeableListenerSet());
				downstream.put(from, to);
				for (Changeable dependent : to) {
					if (dependent == root) {
						continue;
					}
					List<Changeable> ups = upstream.get(dependent);
					if (ups == null) {
						ups = new ArrayList<Changeable>();
						upstream.put(dependent, ups);
						order.add(dependent);
						waiting.put(dependent, 0);
					}
					ups.add(from);
					waiting.put(dependent, waiting.get(dependent) + 1);
				}
			}

			// Work out each change once all its upstream changes are known
			Map<Changeable, Change> changes = new IdentityHashMap<Changeable, Change>();
			changes.put(root, change);
			Set<Changeable> done = new IdentityHashSet<Changeable>();
			Deque<Changeable> ready = new ArrayDeque<Changeable>();
			ready.add(root);
			int next = 0;
			while (done.size() < order.size()) {
				if (ready.isEmpty()) {
					// Only on a loop of dependencies: take the first left
					while (done.contains(order.get(next))) {
						next++;
					}
					ready.add(order.get(next));
				}
				Changeable current = ready.poll();
				if (!done.add(current)) {
					continue;
				}
				if (current != root) {
					List<Changeable> changedUpstream = new ArrayList<Changeable>();
					Map<Changeable, Change> upstreamChanges = new IdentityHashMap<Changeable, Change>();
					for (Changeable up : upstream.get(current)) {
						Change upChange = changes.get(up);
						if (upChange != null && !upstreamChanges.containsKey(up)) {
							changedUpstream.add(up);
							upstreamChanges.put(up, upChange);
						}
					}
					if (!changedUpstream.isEmpty()) {
						Changeable first = changedUpstream.get(0);
						Change result = current.features().internalChange(first, upstreamChanges.get(first),
								changedUpstream, upstreamChanges);
						if (result != null) {
							changes.put(current, result);
						}
					}
				}
				for (Changeable dependent : downstream.get(current)) {
					Integer count = waiting.get(dependent);
					if (dependent != root && count != null) {
						waiting.put(dependent, count - 1);
						if (count - 1 == 0) {
							ready.add(dependent);
						}
					}
				}
			}

			// Record for listeners
			boolean known = false;
			for (Changeable c : pendingInitial) {
				known |= c == root;
			}
			if (!known) {
				pendingInitial.add(root);
			}
			for (Changeable changeable : order) {
				Change c = changes.get(changeable);
				if (c == null) {
					continue;
				}
				Change existing = pendingChanges.get(changeable);
				if (existing == null) {
					pendingOrder.add(changeable);
					pendingChanges.put(changeable, c);
				} else {
					Change merged = existing.extend(c);
					pendingChanges.put(changeable, merged == null ? c : merged);
				}
			}
		} finally {
			release();
		}
	}
}
