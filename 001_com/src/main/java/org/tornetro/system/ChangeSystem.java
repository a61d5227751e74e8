package org.tornetro.system;

import java.lang.ref.Reference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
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
import org.tornetro.properties.change.ChangeableFeatures;
import org.tornetro.properties.change.impl.ChangeableFeaturesDefault;

/**
 * Runs changes: one reentrant lock guards every read and change of every changeable, a change
 * is carried at once to every changeable that depends on it, and listeners hear of the
 * changes when the outermost holder releases the lock.
 */
public class ChangeSystem {

	/**
	 * Reentrant, so propagateChange can take the lock again inside a prepareChange/concludeChange
	 * pair.
	 */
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
		// Inner holds, and holds with nothing pending, only unlock. Only the outermost release
		// with changes pending tells listeners.
		if (lock.getHoldCount() != 1 || pendingOrder.isEmpty()) {
			lock.unlock();
			return;
		}
		List<Changeable> initial;
		Map<Changeable, Change> changes;
		List<ChangeListener> listeners = new ArrayList<ChangeListener>();
		try {
			// The batch is copied and cleared under the lock, so changes that listeners make start
			// a new batch instead of landing in this one.
			initial = Collections.unmodifiableList(new ArrayList<Changeable>(pendingInitial));
			Map<Changeable, Change> copy = new IdentityHashMap<Changeable, Change>(pendingChanges);
			changes = Collections.unmodifiableMap(copy);
			// A listener on several changed changeables is called once, in the order of the first
			// of them to change.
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
			// Listeners run after the lock is let go. If one throws, those after it are not
			// called, and the batch is already cleared.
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
		// The changeable is not used; a read only takes the lock.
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
	 * <p>
	 * The dependents that are followed (held strongly) are worked out first, all together. Those
	 * that nothing follows (held weakly) can't be depended on by a followed one, so they are
	 * worked out afterwards, each only from upstream changes that came to something and one at a
	 * time, so that a dropped one isn't kept alive while the change is carried.
	 * 
	 * @param root the changeable that changed
	 * @param change its change
	 */
	public void propagateChange(Changeable root, Change change) {
		// The hold is taken again here, so the pending lists below are guarded. The release at the
		// end tells listeners only if this is the outermost hold.
		acquire();
		try {
			// Find every dependent held strongly, recording the links as they are now
			List<Node> order = new ArrayList<Node>();
			Map<Changeable, Node> nodes = new IdentityHashMap<Changeable, Node>();
			Node rootNode = new Node(root);
			rootNode.change = change;
			order.add(rootNode);
			nodes.put(root, rootNode);
			// Breadth-first: order grows as the loop runs. The identity map gives each changeable
			// a single node.
			for (int i = 0; i < order.size(); i++) {
				Node from = order.get(i);
				ChangeableFeatures features = from.changeable.features();
				// Only default features tell held dependents apart. For other features every
				// listener counts as held.
				Collection<Changeable> to = features instanceof ChangeableFeaturesDefault
						? ((ChangeableFeaturesDefault) features).heldDependents()
						: features.changeableListenerSet();
				from.downstream = new ArrayList<Node>(to.size());
				for (Changeable dependent : to) {
					// The root is never revisited, so a loop back to it can't change its given
					// change.
					if (dependent == root) {
						continue;
					}
					Node node = nodes.get(dependent);
					if (node == null) {
						node = new Node(dependent);
						nodes.put(dependent, node);
						order.add(node);
					}
					node.upstream.add(from);
					node.waiting++;
					from.downstream.add(node);
				}
			}

			// Work out each change once all its upstream changes are known
			Deque<Node> ready = new ArrayDeque<Node>();
			ready.add(rootNode);
			int done = 0;
			int next = 0;
			// Each node is worked out once all it depends on are done. On a loop, some nodes never
			// reach zero waiting.
			while (done < order.size()) {
				if (ready.isEmpty()) {
					// Only on a loop of dependencies: take the first left
					while (order.get(next).done) {
						next++;
					}
					ready.add(order.get(next));
				}
				Node current = ready.poll();
				// A node forced on a loop can be queued again when its waiting count reaches zero.
				// The done flag skips that second visit.
				if (current.done) {
					continue;
				}
				current.done = true;
				done++;
				if (current != rootNode) {
					// This is null when no upstream changed; its dependents may then come to null
					// as well.
					current.change = internalChange(current);
				}
				for (Node dependent : current.downstream) {
					if (--dependent.waiting == 0) {
						ready.add(dependent);
					}
				}
			}

			// Then the dependents held weakly, of those that changed
			for (Node node : new ArrayList<Node>(order)) {
				if (node.change != null) {
					carryToUnheld(node, false, root, nodes, order);
				}
			}

			// Record for listeners
			boolean known = false;
			// The root is listed once among the starting changeables, even after several
			// propagations in one hold.
			for (Changeable c : pendingInitial) {
				known |= c == root;
			}
			if (!known) {
				pendingInitial.add(root);
			}
			for (Node node : order) {
				Change c = node.change;
				if (c == null) {
					continue;
				}
				Change existing = pendingChanges.get(node.changeable);
				if (existing == null) {
					pendingOrder.add(node.changeable);
					pendingChanges.put(node.changeable, c);
				} else {
					// Changes to one changeable within a hold are merged. When extend gives null,
					// the newer change replaces the older one.
					Change merged = existing.extend(c);
					pendingChanges.put(node.changeable, merged == null ? c : merged);
				}
			}
		} finally {
			release();
		}
	}

	/**
	 * @param node a changeable met
	 * @return its change from the changes of those it depends on, null if none of them changed
	 */
	private static Change internalChange(Node node) {
		List<Changeable> changedUpstream = null;
		Map<Changeable, Change> upstreamChanges = null;
		for (Node up : node.upstream) {
			if (up.change == null) {
				continue;
			}
			if (changedUpstream == null) {
				changedUpstream = new ArrayList<Changeable>();
				upstreamChanges = new IdentityHashMap<Changeable, Change>();
			}
			if (!upstreamChanges.containsKey(up.changeable)) {
				changedUpstream.add(up.changeable);
				upstreamChanges.put(up.changeable, up.change);
			}
		}
		if (changedUpstream == null) {
			return null;
		}
		// The first changed upstream, in the order met, is passed as the main one, along with all
		// of them.
		Changeable first = changedUpstream.get(0);
		return node.changeable.features().internalChange(first, upstreamChanges.get(first),
				changedUpstream, upstreamChanges);
	}

	/**
	 * Carry the change of a changeable to its dependents held weakly (and to all its dependents
	 * if it is one of those itself), working out each dependent's change again from what it
	 * has heard so far whenever a changeable it hasn't heard from yet reaches it. A dependent
	 * whose change comes to nothing isn't kept.
	 * 
	 * @param from a changeable whose change is not null
	 * @param all whether to carry it to the dependents held strongly too
	 * @param root the changeable where the change started
	 * @param nodes the changeables kept so far
	 * @param order the same, in the order met
	 */
	private static void carryToUnheld(Node from, boolean all, Changeable root, Map<Changeable, Node> nodes,
			List<Node> order) {
		ChangeableFeatures features = from.changeable.features();
		// Only default features keep weakly held dependents, so nothing is carried for other
		// features.
		if (!(features instanceof ChangeableFeaturesDefault)) {
			return;
		}
		ChangeableFeaturesDefault defaults = (ChangeableFeaturesDefault) features;
		for (Reference<Changeable> reference : defaults.unheldDependents()) {
			// get() gives null once the dependent has been collected; carry skips it.
			carry(from, reference.get(), root, nodes, order);
		}
		if (all) {
			for (Changeable dependent : defaults.heldDependents()) {
				carry(from, dependent, root, nodes, order);
			}
		}
	}

	/**
	 * Carry the change of a changeable to one dependent, as {@link #carryToUnheld} does
	 * 
	 * @param from a changeable whose change is not null
	 * @param dependent its dependent, null if collected
	 * @param root the changeable where the change started
	 * @param nodes the changeables kept so far
	 * @param order the same, in the order met
	 */
	private static void carry(Node from, Changeable dependent, Changeable root, Map<Changeable, Node> nodes,
			List<Node> order) {
		if (dependent == null || dependent == root) {
			return;
		}
		Node node = nodes.get(dependent);
		// Checked before adding from, so a second arrival neither recomputes nor goes round a loop
		// again.
		if (node != null && node.upstream.contains(from)) {
			// Heard from it already (also ends a loop of dependencies)
			return;
		}
		boolean kept = node != null;
		if (!kept) {
			// A new node stays out of nodes and order until its change is not null, so a dependent
			// that comes to nothing is not kept alive.
			node = new Node(dependent);
		}
		node.upstream.add(from);
		Change change = internalChange(node);
		if (change == null) {
			return;
		}
		if (!kept) {
			nodes.put(dependent, node);
			order.add(node);
		}
		node.change = change;
		// From a weakly held dependent, every dependent is carried, held ones too, since the first
		// pass never reached them. The recursion is as deep as the chain.
		carryToUnheld(node, true, root, nodes, order);
	}

	/**
	 * A changeable met while carrying a change, with its links as they were when it was met
	 */
	private static final class Node {

		final Changeable changeable;

		/** The changeables met before it that it depends on, in the order met */
		final List<Node> upstream = new ArrayList<Node>(2);

		/** Its dependents, but the changeable where the change started */
		List<Node> downstream;

		/** How many of those it depends on are not yet worked out */
		int waiting;

		boolean done;

		/** Its change, null while none */
		Change change;

		Node(Changeable changeable) {
			this.changeable = changeable;
		}
	}
}
