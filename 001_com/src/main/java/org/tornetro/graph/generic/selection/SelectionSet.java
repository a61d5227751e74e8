package org.tornetro.graph.generic.selection;

import java.util.NavigableSet;

import org.tornetro.collection.CSet;
import org.tornetro.properties.change.Changeable;

/**
 * A set which may be selected. Implemented as an extension of a CSet of Integers.
 * <p>
 * Items in the selected set must implement Comparable, since they
 * need to organise a tree so that the
 * set can be modified to implement appropriate modification functions.
 * <p>
 * e.g. When an item is added but selectionAdd is set to select all
 * subclasses, the subclasses must be found in the complete selectable set, without
 * having to go through every single item in the set, which could be slow. 
 * <p>
 * In addition, when a superset is selected, and some subsets were already selected,
 * the set may need to be pruned, again requiring comparisons between the sets.
 * <p>
 * If two methods having the same hierarchical level operate on the same type,
 * then the additional parameter allows the comparator to know that these
 * are "the same thing" in a hierarchical sense. A different IDs of the same value
 * indicates that they operated on different primitive types, for example.
 * 
 * @param <T> (effectively immutable) type of object which can be selected
 */
public interface SelectionSet<T extends Comparable<T>> extends Changeable, CSet<Integer>
{
    /**
     * @param id id of item to check
     * @return true if this item can be added to selected set
     */	
	boolean isSelectable(T id);
	
	/**
	 * @return An new, empty, selection set of the same class
	 */
	SelectionSet<T> makeNewEmptySet();
	
	/**
	 * Add an item to the selection
	 * 
	 * The item is added if it is acceptable. If selectable is not null, then super and subsets
	 * of the current item will also be added if that is the auto selection setting.
	 * All selections must be children of selectable, and
	 * comparable with the selectable set to check if super or subclasses
	 * have also been selected. The input selectable is not added.
	 * <p>
	 * The items has to be selectable (i.e. have an integer hierarchical ID).
	 * 
	 * @param id item to add
	 * @param selectable set to check against for auto selection
	 */
	void selectionAdd(T id, NavigableSet<T> selectable);

	/**
	 * Add all items in source to this selection
	 * @param source to add
	 * @param selectable set to check against for auto selection
	 */
	void selectionAddAll(SelectionSet<T> source, NavigableSet<T> selectable);
	
	/**
	 * Set this selection to match source.
	 * @param source to match
	 * @param selectable set to check against for auto selection
	 */
	void selectionReplace(SelectionSet<T> source, NavigableSet<T> selectable);
	
	/**
	 * Clear the selection
	 */
	void selectionClear();
	
	/**
	 * @param id to check for membership of this set
	 * @return true if id is (directly or indirectly) a member of the set
	 */
	boolean selectionContains(T id);
	
	/**
	 * @return iterable containing all items in the selection
	 */
	Iterable<T> selectionIterable();
	
	/**
	 * @param id the item to match
	 * @param set to search
	 * @return an iterable of all the items in set matching id. May contain zero or more items.
	 */
	Iterable<T> getMatchesFromSet(T id, NavigableSet<T> set);
			
}
