package org.tornetro.properties.change.impl;

import java.util.Collection;

import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeType;

/**
 * Plain immutable {@link Change}
 */
public class ChangeDefault implements Change {

	/**
	 * The order must match instance(): the index is 2 for initial plus 1 for same instances. For
	 * example, (true, false) is index 2.
	 */
	private static final ChangeDefault[] INSTANCES = {
		new ChangeDefault(false, false), new ChangeDefault(false, true),
		new ChangeDefault(true, false), new ChangeDefault(true, true)};

	private final boolean initial;
	private final boolean sameInstances;

	private ChangeDefault(boolean initial, boolean sameInstances) {
		this.initial = initial;
		this.sameInstances = sameInstances;
	}

	/**
	 * @param initial true if the change started at the changeable
	 * @param sameInstances true if only contents changed
	 * @return the change
	 */
	public static ChangeDefault instance(boolean initial, boolean sameInstances) {
		return INSTANCES[(initial ? 2 : 0) + (sameInstances ? 1 : 0)];
	}

	/**
	 * @param changes changes
	 * @return true if every one of them is of contents only
	 */
	public static boolean onlyContents(Collection<? extends Change> changes) {
		for (Change c : changes) {
			if (!c.sameInstances()) {
				return false;
			}
		}
		return true;
	}

	@Override
	public boolean initial() {
		return initial;
	}

	@Override
	public boolean sameInstances() {
		return sameInstances;
	}

	@Override
	public ChangeType type() {
		return ChangeType.OTHER;
	}

	@Override
	public Change extend(Change extension) {
		// Combined, the change is initial if either part was, and keeps instances only if both
		// did.
		boolean newInitial = initial || extension.initial();
		boolean newSame = sameInstances && extension.sameInstances();
		// Null when the combined flags equal the extension's, since the extension alone describes
		// it. For example, consequent then initial gives null, while initial then consequent gives
		// a new initial change.
		if (newInitial == extension.initial() && newSame == extension.sameInstances()) {
			return null;
		}
		return instance(newInitial, newSame);
	}

	@Override
	public String toString() {
		return "Change, " + (initial ? "initial" : "consequent") + (sameInstances ? ", same instances" : "");
	}
}
