/*
 * Presents the selection sets of several layouts as one Set of Integer over a single global index
 * range. Layout k owns the indices from beginIndex(k) up to, but excluding, beginIndex(k) plus its
 * nDat entry. Each call subtracts that offset and forwards to the layout's own set.
 * FusionSelectionSetIterator adds the offset back while iterating. The layouts and nDat must be in
 * the same order.
 */
package com.norratro.pcr.driver.fusion;

import com.norratro.pattern.Layout;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

class FusionSelectionSet implements Set<Integer> {
	// Mutability: mutable
	
	// RI: nDat has one entry per selection set, neither list is null
	// AF: one selection set per layout, indices offset by the number of data points of the preceding layouts
	// Safety from Rep Exposure: all fields are private
	
	private List<Set<Integer>> selectionLists;
	/**
	 * Holds the data-point count of each layout in layout order; the list passed in is kept, not
	 * copied.
	 */
	private List<Integer> nDat;
	
	/**
	 * Sums the counts of the first i layouts. With nDat [3, 4, 5], beginIndex(2) is 3 + 4 = 7, and
	 * any i at or past the end returns the total, 12.
	 */
	public int beginIndex(int i) {
		int index = 0;
		int n = 0;
		
		for (Integer nCurr : nDat) {
			if (n == i) {
				return index;
			}
			index += nCurr;
			n++;
		}
		return index;
	}
	
	public int nSets() {
		return selectionLists.size();
	}
	
	public Set<Integer> nthSet(int n) {
		return selectionLists.get(n);
	}
	
	public FusionSelectionSet(List<Layout> layouts, List<Integer> nDat) {
		this.nDat = nDat;
		this.selectionLists = new ArrayList<Set<Integer>>(layouts.size());
		for (Layout layout : layouts) {
			selectionLists.add(layout.makeSelectionSet());
		}
	}

	public int size() {
		int size = 0;
		for (Set<Integer> list : selectionLists) {
			size += list.size();
		}
		return size;
	}

	public boolean isEmpty() {
		boolean empty = true;
		for (Set<Integer> list : selectionLists) {
			empty &= list.isEmpty();
		}
		return empty;
	}

	public boolean contains(Object o) {
		if (!(o instanceof Integer)) {
			return false;
		}
		Integer i = (Integer) o;
		
		Iterator<Set<Integer>> setIt = selectionLists.iterator();
		Iterator<Integer> ndatIt = nDat.iterator();
		int index = 0;
		while (setIt.hasNext()) {
			int nCurr = ndatIt.next();
			Set<Integer> currentList = setIt.next();
			if (currentList.contains(i - index)) {
				return true;
			} 
			index += nCurr;
		}
		return false;
	}

	public Iterator<Integer> iterator() {
		return new FusionSelectionSetIterator(this);
	}

	public Object[] toArray() {
		Object[] integers = new Object[size()];
		int index = 0;
		for (Integer i : this) {
			integers[index] = i;
			index++;
		}
		return integers;
	}

	@SuppressWarnings("unchecked")
	public <T> T[] toArray(T[] array) {
		// When the array is large enough, it is filled in iteration order and every slot after the
		// last element is set to null.
		if(array.length >= size())
		{
			int index = 0;
			for (Integer i : this) {
				array[index] = (T) i;
				index++;
			}
			
			while(index < array.length) {
				array[index] = null;
				index++;
			}
			
			return array;
		}
		else
		{
			// New array of the caller's component type, as the Set contract requires
			T[] result = (T[]) Array.newInstance(array.getClass().getComponentType(), size());
			int index = 0;
			for (Integer i : this) {
				result[index] = (T) i;
				index++;
			}
			
			return result;
		}
	}

	/**
	 * Picks the first layout whose range ends above e. With nDat [3, 4], e = 5 goes to the second
	 * set as local 2, and an e of 7 or more is past every range, so it returns false without
	 * adding.
	 */
	public boolean add(Integer e) {
		Iterator<Set<Integer>> setIt = selectionLists.iterator();
		Iterator<Integer> ndatIt = nDat.iterator();
		int index = 0;
		while (ndatIt.hasNext()) {
			Set<Integer> currentList = setIt.next();
			int nCurr = ndatIt.next();
			if (e < index + nCurr) {
				return currentList.add(e - index); 
			} 
			index += nCurr;
		}
		return false;
	}

	public boolean remove(Object o) {
		if (!(o instanceof Integer)) {
			return false;
		}
		Integer i = (Integer) o;
		
		Iterator<Set<Integer>> setIt = selectionLists.iterator();
		Iterator<Integer> ndatIt = nDat.iterator();
		int index = 0;
		while (ndatIt.hasNext()) {
			Set<Integer> currentList = setIt.next();
			int nCurr = ndatIt.next();
			if (i < index + nCurr) {
				return currentList.remove(i - index); 
			} 
			index += nCurr;
		}
		return false;
	}

	public boolean containsAll(Collection<?> c) {
		boolean contains = true;
		for (Object o : c) {
			contains &= this.contains(o);
		}
		return contains;
	}

	public boolean addAll(Collection<? extends Integer> c) {
		boolean add = false;
		for (Integer i : c) {
			add |= this.add(i);
		}
		return add;
	}

	public boolean retainAll(Collection<?> c) {
		throw new UnsupportedOperationException("retainAll not implemented on FusionSelectionSet");
	}

	public boolean removeAll(Collection<?> c) {
		boolean remove = false;
		for (Object o : c) {
			remove |= this.remove(o);
		}
		return remove;
	}

	/**
	 * Clears every layout's set; nDat and the layouts themselves are kept.
	 */
	public void clear() {
		for (Set<Integer> set : selectionLists) {
			set.clear();
		}
	}

}
