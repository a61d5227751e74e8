package com.norratro.pcr.driver.fusion;

import java.util.Iterator;

/**
 * Walks the sets in order and adds each set's start offset to its local indices.
 */
class FusionSelectionSetIterator implements Iterator<Integer> {
	// Mutability: mutable
	
	// RI: fss cannot be null
	// AF: Iterator for a FusionSelectionSet at index i 
	// Safety from Rep Exposure: all fields are private
	
	private FusionSelectionSet fss;
	private int i;
	private Iterator<Integer> current;
	
	public FusionSelectionSetIterator(FusionSelectionSet fss) {
		this.fss = fss;
		i = 0;
		// Set 0 must exist, so a fused set with no layouts fails here.
		current = fss.nthSet(i).iterator();
	}
	
	public boolean hasNext() {
		if (current.hasNext()) {
			return true;
		}
		// Empty sets are skipped, so hasNext stays true while any later set has an element.
		if (i < fss.nSets()-1) {
			for (int j = i + 1; j < fss.nSets(); j++) {
				if (!fss.nthSet(j).isEmpty()) {
					return true;
				}
			}
		} 
		return false;
	}

	public Integer next() {
		if (current.hasNext()) {
			return current.next() + fss.beginIndex(i);
		}
		if (i < fss.nSets()-1) {
			for (int j = i + 1; j < fss.nSets(); j++) {
				if (!fss.nthSet(j).isEmpty()) {
					i = j;
					current = fss.nthSet(i).iterator();
					return current.next() + fss.beginIndex(i);
				}
			}					
		} 
		// Returns null, not NoSuchElementException, once every set is used up.
		return null;
	}

	public void remove() {
		current.remove();
	}

}
