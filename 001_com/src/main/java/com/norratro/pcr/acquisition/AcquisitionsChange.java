/*
 * Describes how an Acquisitions changed: either a complete change with no index list, or a list of
 * added indices. Instances come from the two static factories, and addedChange copies the list
 * into an unmodifiable one. The extend method merges two pending changes into one.
 */
package com.norratro.pcr.acquisition;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.tornetro.properties.change.Change;
import org.tornetro.properties.change.ChangeType;

/**
 * A {@link Change} which occurs when {@link Acquisition} data
 * is added to an {@link Acquisitions}
 */
public class AcquisitionsChange implements Change {
	
	private boolean initial;
	private boolean completeChange;
	/**
	 * Null for a complete change; otherwise an unmodifiable list that is not null.
	 */
	private List<AcquisitionIndex> addedIndices = null;
	private String toString;
	
	private AcquisitionsChange(boolean initial) {
		this.initial = initial;
		this.completeChange = true;
		addedIndices = null;
		toString = "AcquisitionsChange, complete change, " + (initial ? "initial" : "consequent");
	}

	private AcquisitionsChange(boolean initial, List<AcquisitionIndex> addedIndices) {
		this.initial = initial;
		this.completeChange = false;
		this.addedIndices = addedIndices;
		toString = "AcquisitionsChange, " + addedIndices.size() + " acquisitions added";
	}
	
	public static AcquisitionsChange completeChange(boolean initial) {
		return new AcquisitionsChange(initial);
	}
	
	public static AcquisitionsChange addedChange(boolean initial,
		List<AcquisitionIndex> addedIndices) {
		// Copying before wrapping keeps later edits to the caller's list from reaching this
		// change.
		List<AcquisitionIndex> protInds = Collections.unmodifiableList(new LinkedList<AcquisitionIndex>(addedIndices));
		return new AcquisitionsChange(initial, protInds);
	}

	@Override
	public final Change extend(Change extension) {
		if (!(extension instanceof AcquisitionsChange)) {
			throw new IllegalArgumentException(
				"AcquisitionsChange can only extend another Change of same type");
		}
		
		AcquisitionsChange newChange = (AcquisitionsChange)extension;
		
		// The merged change is initial if either part is initial, and complete if either part is
		// complete.
		boolean newInitial = this.initial() || newChange.initial();
		boolean newComplete = this.completeChange() || newChange.completeChange();
		if (newComplete) {
			// If the extension already carries the merged flags, it describes the result by itself
			// and null is returned. For example, a non-initial added change extended by a
			// non-initial complete change gives null.
			boolean resultingChange = 
				newInitial == newChange.initial()
				&& newComplete == newChange.completeChange();
			return resultingChange ?
					null :
					new AcquisitionsChange(newInitial);
		} else {
			// Both parts are added changes here; null again means the extension alone is enough,
			// which requires that this change adds no indices.
			boolean resultingChange = 
				(newInitial == newChange.initial())
				&& (newComplete == newChange.completeChange())
				&& this.addedIndices().isEmpty();
			if (resultingChange) {
				return null;
			} else {
				// The extension's indices come first, then this change's indices; duplicates are
				// kept.
				LinkedList<AcquisitionIndex> newIndices = new LinkedList<AcquisitionIndex>();
				newIndices.addAll(newChange.addedIndices());
				newIndices.addAll(this.addedIndices());
				
				List<AcquisitionIndex> protInds = Collections.unmodifiableList(newIndices);
				
				return new AcquisitionsChange(newInitial, protInds);
			}
		}
	}

	@Override
	public final boolean initial() {
		return initial;
	}

	@Override
	public final boolean sameInstances() {
		return false;
	}

	public final boolean completeChange() {
		return completeChange;
	}
	
	public final List<AcquisitionIndex> addedIndices() {
		return addedIndices;
	}

	@Override
	public final ChangeType type() {
		return ChangeType.OTHER;
	}
	
	@Override
	public String toString() {
		return toString;
	}
}
