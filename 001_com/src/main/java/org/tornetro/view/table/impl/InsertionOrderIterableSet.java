/*
 * Keeps a set of comparable elements in a TreeMap whose values hold each element's previous and
 * next neighbour, so the keys form a doubly linked list in insertion order, with first and last
 * marking its ends. Membership tests and lookups go through the map using compareTo, while
 * iteration, toArray and toString follow the links from first. Adding appends at last and removing
 * splices the neighbours together; both must keep first, last and the links in step with the map's
 * keys.
 */
package org.tornetro.view.table.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;

import org.tornetro.collection.CCollection;
import org.tornetro.collection.impl.CSetDefault;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;

/**
 * Set whose Iterator iterates over the elements in the order they were added
 * to the set.
 * 
 * @param <T> element type
 */
public class InsertionOrderIterableSet<T extends Comparable<T>> implements Set<T> {

	protected T first() {
		return first;
	}

	protected T last() {
		return last;
	}

  /**
   * Builds an Integer set property with the given name whose default value wraps a new, empty
   * instance of this set.
   */
  public static Prop<? extends CCollection<Integer>> makeProp(String name)
  {
    return Props.createSet(Integer.class, name, new CSetDefault<Integer> (new InsertionOrderIterableSet<Integer>()));
  }
		
	/**
	 * Both are null exactly when contents is empty; otherwise first has no prev link and last has
	 * no next link.
	 */
	private T first = null;
	private T last = null;
	
	private class Links 
	{	
		/**
		 * Neighbouring elements of one entry in insertion order, null at either end of the list.
		 */
		T prev, next;
		public Links(T prev, T next) {
			super();
			this.prev = prev;
			this.next = next;
		}	
	}
	private final TreeMap<T, Links> contents = new TreeMap<T, Links>();
	
	/** Construct empty set */
	public InsertionOrderIterableSet() {
			
	}
	
	/** Construct set, link elements in collection in order */ 
	public InsertionOrderIterableSet(Collection<T> col) {
		// Elements are appended in the collection's iteration order; a repeated element keeps the
		// place of its first occurrence.
		addAll(col);
	}
	
	public int size() {
		return contents.size();
	}

	public boolean isEmpty() {
		return contents.isEmpty();
	}

	public boolean contains(Object o) {
		return contents.containsKey(o);
	}

	/** returns null if !contains(startFrom) */
	public Iterator<T> iterator(final T startFrom) {
		// Elements added before startFrom are skipped: for the order 5 3 2 1 0 4, starting at 1
		// yields 1, 0, 4.
		if(!contains(startFrom)) return null;
		return new Iterator<T>() {
			T next = startFrom;
			T current = null;
			
			public boolean hasNext() {
				return next != null;
			}

			public T next() {
				current = next;				
				// The successor is read before current is returned, so remove() on current leaves
				// this cursor valid.
				next = contents.get(current).next;
				return current;
			}

			public void remove() {
				InsertionOrderIterableSet.this.remove(current);
			}
		};
	}
	
	public Iterator<T> iterator() {
		return new Iterator<T>() {
			T next = first;
			T current = null;
			
			public boolean hasNext() {
				return next != null;
			}

			public T next() {
				current = next;				
				next = contents.get(current).next;
				return current;
			}

			public void remove() {
				InsertionOrderIterableSet.this.remove(current);
			}
		};
	}

	public Object[] toArray() {
		// Follows insertion order, as the iterator does; [2 0 1] gives [2 0 1].
		return inInsertionOrder().toArray();
	}

	public <T> T[] toArray(T[] a) {
		// Also follows insertion order.
		return inInsertionOrder().toArray(a);
	}

	private ArrayList<T> inInsertionOrder() {
		ArrayList<T> list = new ArrayList<T>(size());
		for(T t : this) {
			list.add(t);
		}
		return list;
	}

	@Override
	public String toString() {
		String s = "[";
		for(T t : this) {
			// Each element is padded on both sides, so 0 then 1 gives "[ 0  1 ]" and an empty set
			// gives "[]".
			s += " " + t + " ";		
		}
		return s += "]";
	}
	
	public boolean add(T e) {
		// The first element has no neighbours, so it becomes both first and last.
		if(isEmpty()) {
			first = e;
			last = first;
			contents.put(e, new Links(null,null));
			return true;
		}
		// Re-adding an existing element keeps its old position, as test 2 in main shows for 0.
		if(contains(e)) return false; //not added, do not reset prev/next
		// Example: after adding 0, 1, 2 the links are 0:(null,1), 1:(0,2), 2:(1,null), with last =
		// 2.
		contents.get(last).next = e; // set last links next to e
		contents.put(e, new Links(last, null)); // put e with prev=last
		last = e; // last pointer update to e
		return true;
	}

	public boolean remove(Object o) {
		Links links = contents.get(o);
		if(links == null) return false; // o was not in set
		//link prev to next
		if(links.next != null && links.prev != null) {
			Links prev = contents.get(links.prev);
			Links next = contents.get(links.next);
			prev.next = links.next;
			next.prev = links.prev;			
		}
		else if(links.prev == null && links.next != null) { // the removed element was the first element in iteration
			contents.get(links.next).prev = null;
			first = links.next;
		}
		else if(links.prev != null && links.next == null) { // the removed element was the last element in iteration
			contents.get(links.prev).next = null;
			last = links.prev;
		}
		else { // there are no other elements left
			first = null;
			last = null;
		}
		// The entry is dropped only after the splice, which needs the removed element's links
		// first.
		contents.remove(o);
		return true;
	}

	public boolean containsAll(Collection<?> c) {
		return contents.keySet().containsAll(c);
	}

	public boolean addAll(Collection<? extends T> c) {
		boolean modified = false;
		for(T e : c) {
			// add returns false for elements already present, so modified is true if at least one
			// element was new.
			modified |= add(e);
		}
		return modified;
	}

	public boolean retainAll(Collection<?> c) {
		boolean modified = false;
		for(Iterator<T> iter = iterator(); iter.hasNext();) {
			T e = iter.next();
			if(!c.contains(e)) {
				// Removing through the iterator works here because the cursor has already moved
				// past e.
				iter.remove();
				modified = true;
			}
		}
		return modified;
	}

	public boolean removeAll(Collection<?> c) {
		boolean modified = false;
		for(Object o : c) {
			// Elements not in the set make remove return false and are otherwise ignored.
			modified |= remove(o);
		}
		return modified;
	}

	public void clear() {
		contents.clear();
		first = null;
		last = null;
	}

	/**
	 * Prints the iteration order after a series of changes: test 4 prints 5 4 3 2 1 0 although the
	 * map keeps its keys sorted, and test 6 prints 5 3 2 1 0 4 because 4, once removed, is
	 * re-added at the end.
	 */
	public static void main(String[] args) {
		InsertionOrderIterableSet<Integer> set = new InsertionOrderIterableSet<Integer>();
		set.add(0);
		set.add(1);		
		set.add(2);
		set.add(3);
		set.add(4);
		
		System.out.println("test 1");
		for(Integer i : set)
			System.out.println(i);
		
		set.add(0);
		
		System.out.println("test 2");
		for(Integer i : set)
			System.out.println(i);
		
		set.remove(3);

		System.out.println("test 3");
		for(Integer i : set)
			System.out.println(i);		
		
		set.clear();
		set.add(5);
		set.add(4);
		set.add(3);
		set.add(2);
		set.add(1);
		set.add(0);

		System.out.println("test 4");
		for(Integer i : set)
			System.out.println(i);	
		
		System.out.println(set.contains(0));
		System.out.println(set.contains(-1));
		
		for(Iterator<Integer> iter = set.iterator(); iter.hasNext();) {
			Integer i = iter.next();
			if(i==4) iter.remove();
		}
		
		System.out.println("test 5");
		for(Integer i : set)
			System.out.println(i);	
		
		set.add(4);
		
		System.out.println("test 6");
		for(Integer i : set)
			System.out.println(i);	
		
		InsertionOrderIterableSet<Integer> copiedSet = new InsertionOrderIterableSet<Integer>(set);
		System.out.println("test 7");
		for(Integer i : copiedSet)
			System.out.println(i);
		
		copiedSet.remove(5);
		copiedSet.remove(4);
		System.out.println("test 8");
		for(Integer i : copiedSet)
			System.out.println(i);
	}

}
