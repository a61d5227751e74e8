package org.tornetro.view.update;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import javax.swing.SwingUtilities;

import org.tornetro.view.View;

/**
 * Gathers the requests of registered {@link View}s to be updated, and updates
 * each of them once, on the Swing thread, however many requests it made in
 * the meantime.
 * <p>
 * Views are held weakly, so a view that is no longer used need not
 * deregister.
 */
public class UpdateManager {

	/** Registered views */
	private final Map<View, Boolean> registered = Collections.synchronizedMap(new WeakHashMap<View, Boolean>());

	/** Views waiting for an update, in order of request */
	private final Set<View> pending = new LinkedHashSet<View>();

	/** Runs the pending updates */
	private final Runnable flush = new Runnable() {
		@Override
		public void run() {
			List<View> views;
			synchronized (pending) {
				// Copied and cleared under the lock, so updates run without it. A request made
				// during the loop starts a new batch and queues a new flush.
				views = new ArrayList<View>(pending);
				pending.clear();
			}
			for (View v : views) {
				// A view deregistered after its request is skipped.
				if (registered.containsKey(v)) {
					v.update();
				}
			}
		}
	};

	/**
	 * @param view view whose {@link View#update()} is to be called on request
	 */
	public void registerUpdatable(View view) {
		registered.put(view, Boolean.TRUE);
	}

	/**
	 * @param view view that no longer needs updates
	 */
	public void deregisterUpdatable(View view) {
		registered.remove(view);
		synchronized (pending) {
			pending.remove(view);
		}
	}

	/**
	 * Ask for a registered view to be updated. May be called from any thread.
	 * 
	 * @param view the view
	 */
	public void updateRequiredBy(View view) {
		boolean schedule;
		synchronized (pending) {
			// Only the request that finds the set empty queues a flush; later ones join it. A view
			// already pending keeps its place in the order.
			schedule = pending.isEmpty();
			pending.add(view);
		}
		if (schedule) {
			SwingUtilities.invokeLater(flush);
		}
	}
}
