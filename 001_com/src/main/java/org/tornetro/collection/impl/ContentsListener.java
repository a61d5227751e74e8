/*
 * Counts how many times each changeable, non-Immutable element is held. The owner registers as a
 * listener on the first addition and unregisters on the last removal.
 */
package org.tornetro.collection.impl;

import java.util.IdentityHashMap;
import java.util.Map;

import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.change.Immutable;

/**
 * Makes a collection depend on each changeable element it holds, once however many times the
 * element is held
 */
class ContentsListener {

	private final Changeable owner;
	/**
	 * Identity keys give equal but distinct elements separate counts and registrations.
	 */
	private final Map<Changeable, Integer> counts = new IdentityHashMap<Changeable, Integer>();

	ContentsListener(Changeable owner) {
		this.owner = owner;
	}

	void added(Object element) {
		if (element instanceof Changeable && !(element instanceof Immutable)) {
			Changeable c = (Changeable) element;
			Integer count = counts.get(c);
			if (count == null) {
				c.features().addChangeableListener(owner);
				counts.put(c, 1);
			} else {
				counts.put(c, count + 1);
			}
		}
	}

	void removed(Object element) {
		if (element instanceof Changeable && !(element instanceof Immutable)) {
			Changeable c = (Changeable) element;
			Integer count = counts.get(c);
			// An element never counted is ignored.
			if (count == null) {
				return;
			}
			// Example: added twice gives a count of 2, and the first removal leaves a count of 1
			// with the owner still listening.
			if (count == 1) {
				c.features().removeChangeableListener(owner);
				counts.remove(c);
			} else {
				counts.put(c, count - 1);
			}
		}
	}
}
