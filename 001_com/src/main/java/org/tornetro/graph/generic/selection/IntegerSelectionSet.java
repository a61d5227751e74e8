/*
 * Holds a selection of plain integers with no hierarchy. selectionContains is ordinary membership,
 * selectionAdd ignores the selectable set so no promotion happens, and getMatchesFromSet can only
 * return the id itself.
 */
package org.tornetro.graph.generic.selection;

import java.util.LinkedList;
import java.util.List;
import java.util.NavigableSet;

import org.tornetro.collection.impl.CSetDefault;

/**
 * Selection of integers
 */
public class IntegerSelectionSet extends CSetDefault<Integer> implements SelectionSet<Integer>
{
	
	public boolean selectionContains(Integer o)
	{
		return this.contains(o);
	}

	public SelectionSet<Integer> makeNewEmptySet()
	{
		return new IntegerSelectionSet();
	}
        
    public boolean isSelectable(Integer id)
    {
    	// Only non-negative integer identifiers are selectable
    	if (id >= 0)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
	
	public void selectionAdd(Integer id, NavigableSet<Integer> selected)
	{
		// The selectable set is not consulted, so no other integers are ever added automatically.
		add(id);
	}
	
	public void selectionAddAll(SelectionSet<Integer> source,
			NavigableSet<Integer> selected)
	{
		for (Integer id : source.selectionIterable())
		{
			selectionAdd(id, selected);
		}
	}

	public void selectionReplace(SelectionSet<Integer> source,
			NavigableSet<Integer> selected)
	{
		// Clearing first leaves exactly the items from source.
		clear();
		for (Integer id : source.selectionIterable())
		{
			selectionAdd(id, selected);
		}
	}

	public void selectionClear()
	{
		clear();
	}
	
	public Iterable<Integer> selectionIterable()
	{
		return this; 
	}
	
	public Iterable<Integer> getMatchesFromSet(Integer id, NavigableSet<Integer> set)
	{
		// Only the id itself can match, if it is in the set
		List<Integer> result = new LinkedList<Integer>();
		// The result is empty when id is absent and holds just id when it is present.
		if (set.contains(id))
		{
			result.add(id);
		}
		return result;
	}
}
