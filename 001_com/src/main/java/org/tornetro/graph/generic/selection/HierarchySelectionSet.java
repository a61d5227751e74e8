/*
 * Holds a selection of HierarchyIDs in a tree ordered by HierarchyIDComparator and also lets
 * callers treat it as a set of Integer IDs. The Integer operations (add, remove, iterator and
 * Integer contains) work on the bare form of an ID, meaning the integer with no additional
 * identifiers, while the selection methods take full IDs. For selectionContains, a stored ID that
 * is less specific covers every more specific ID under it. selectionAdd can also add the bare ID
 * once every entry for that integer in a given selectable set is covered.
 */
package org.tornetro.graph.generic.selection;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;

import org.tornetro.collection.impl.CSetConverting;
import org.tornetro.system.Props;

/**
 * Selection of HierarchyID 
 * 
 * @param <T> type of the additional identifiers used in the hierarchy
 */
public class HierarchySelectionSet<T extends Comparable<T>> extends CSetConverting<Integer, HierarchyID<T>> 
	implements SelectionSet<HierarchyID<T>>
{	
	/**
	 * Comparator
	 */
	final HierarchyID.HierarchyIDComparator<T> comparator = new HierarchyID.HierarchyIDComparator<T>();	
	

	public HierarchySelectionSet()
	{
		// The comparator orders entries by integer ID, then by how many additional identifiers
		// they have (fewer first), then by each identifier in turn. A new instance is built here
		// because the comparator field cannot be read before the superclass constructor returns.
		super(new TreeSet<HierarchyID<T>>(new HierarchyID.HierarchyIDComparator<T>()));
	}

	public boolean isEmpty() 
	{
		return super.isEmpty();
	}


	/**
	 * Tries the exact ID first, then drops trailing additional identifiers one at a time. For
	 * example, (4,[a,b]) is tested as (4,[a,b]), then (4,[a]), then (4), so a stored (4,[a]) or
	 * (4) counts as containing it.
	 */
	public boolean selectionContains(final HierarchyID<T> o) 
	{
		if (super.containsI(o))
		{
			return true;
		}
		else
		{
			// Searching from more specific to more general ids until found
			for (int i = o.numAdditionalIdentifiers() - 1; i >= 0; i--)
			{
				// The loop variable changes on each pass, so the anonymous probe captures this
				// final copy.
				final int reducedNumAdditionalIdentifiers = i;
				if (super.containsI(new HierarchyID<T>() 
				{
					@Override
					public String toString()
					{
						return "HierarchyID from selectionContains";
					}
					
					public Integer getIntegerID()
					{
						return o.getIntegerID();
					}

					@Override
					public int numAdditionalIdentifiers()
					{
						return reducedNumAdditionalIdentifiers;
					}

					@Override
					public T getAdditionalIdentifier(int index)
					{
						return o.getAdditionalIdentifier(index);
					}

					public int compareTo(HierarchyID<T> id2)
					{
						return comparator.compare(this, id2);
					}
	
				}))
				{
					return true;
				}	
			}
			return false;
		}
	}

	public SelectionSet<HierarchyID<T>> makeNewEmptySet() 
	{
		return new HierarchySelectionSet<T>();
	}

	public int size() 
	{
		return super.sizeI();
	}
	
    /**
     * True only if the bare form of the ID is stored; entries that carry additional identifiers do
     * not count.
     */
    private boolean containsTopLevel(final Integer o)
    {
    	return super.containsI(new HierarchyID<T>() 
    	{
    		@Override
    		public String toString()
    		{
    			return "HierarchyID from containsTopLevel";
    		}
    		
    		public Integer getIntegerID()
    		{
    			return o;
    		}

    		@Override
    		public int numAdditionalIdentifiers()
    		{
    			return 0;
    		}

    		@Override
    		public T getAdditionalIdentifier(int index)
    		{
    			return null;
    		}
    		
    		public int compareTo(HierarchyID<T> id2)
			{
				return comparator.compare(this, id2);
			}


    	});
    }

	/**
	 * @param e integer to convert
	 * @return HierarchyID representing only the input integer
	 */
	protected HierarchyID<T> integerID(final Integer e)
	{
		return new HierarchyID<T>()
		{
			@Override
			public String toString()
			{
				return "HierarchyID(Integer:" + e + ",additional:none)";
			}

			@Override
			public Integer getIntegerID()
			{
				return e;
			}

			@Override
			public int numAdditionalIdentifiers()
			{
				return 0;
			}

			@Override
			public T getAdditionalIdentifier(int index)
			{
				return null;
			}

			@Override
			public int compareTo(HierarchyID<T> id)
			{
				return comparator.compare(this, id);
			}
		};
	}
    
    @SuppressWarnings("unchecked")
	public boolean contains(Object o)
    {
    	if (o instanceof Integer)
    	{
    		// The ceiling of (n, no extras) is the lowest stored entry whose integer ID is at
    		// least n. The comparator puts the bare form first among all entries for n, so this
    		// entry has ID n exactly when some entry with ID n is stored, with or without extras.
    		HierarchyID<T> low = (HierarchyID<T>) core().ceiling(integerID((Integer)o));
    		if (low != null && low.getIntegerID().equals(o))
    		{
    			return true;
    		}
    		else
    		{
    			return false;
    		}
    	}
    	else if (o instanceof HierarchyID)
        {
        	return selectionContains((HierarchyID<T>) o);
        }
        else
        {
        	return false;
        }
    }
    
    public Iterator<Integer> iterator()
    {
    	// Yields distinct integer IDs, not HierarchyID entries.
    	return new IntegerIterator(core());
    }

    public Object[] toArray()
    {
    	throw new UnsupportedOperationException();
    }

    public <T> T[] toArray(T[] a)
    {
    	throw new UnsupportedOperationException();
    }

    public boolean add(final Integer e)
    {
    	// Adds only the bare form, so a stored (n,[x]) and an added n are kept as two entries.
    	return addI(new HierarchyID<T>() 
		{
			@Override
			public String toString()
			{
				return "HierarchyID(Integer:" + e + ",additional:none)";
			}
			
			@Override
			public Integer getIntegerID()
			{
				return e;
			}

			@Override
			public int numAdditionalIdentifiers()
			{
				return 0;
			}

			@Override
			public T getAdditionalIdentifier(int index)
			{
				return null;
			}
			
    		public int compareTo(HierarchyID<T> id)
			{
				return comparator.compare(this, id);
			}

		});
    }

    @SuppressWarnings("unchecked")
	public boolean remove(Object o)
    {
    	if (o instanceof Integer)
    	{
    		final Object finalO = o; 
    		// Removes only the bare form of the ID. Entries such as (n,[x]) stay in the set.
    		return removeI(new HierarchyID<T>()
    				{

						public Integer getIntegerID()
						{
							return (Integer) finalO;
						}

						public int numAdditionalIdentifiers()
						{
							return 0;
						}

						public T getAdditionalIdentifier(int index)
						{
							return null;
						}

			    		public int compareTo(HierarchyID<T> id)
						{
							return comparator.compare(this, id);
						}
    				});
    	}
    	else if (o instanceof HierarchyID)
    	{
    		return removeI((HierarchyID<T>) o);
    	}
    	else 
    	{
    		return false;
    	}
    }

    public boolean containsAll(Collection<?> c)
    {
    	boolean result = true;
    	for (Object o : c)
    	{
    		// Every element is checked, and a single miss makes the result false.
    		result &= contains(o);
    	}
    	return result;
    }

    public boolean addAll(Collection<? extends Integer> c)
    {
        // Props.release sits in finally, so it runs even if an add throws.
        Props.acquire();
        try
        {
			boolean changed = false;
			for (Integer e : c)
			{
				// The non-short-circuit | makes every add run. With || the later elements would be
				// skipped once one add returned true.
				changed = changed | add(e);
			}
			return changed;
        }
        finally
        {
			Props.release();
        }
    }

    public boolean retainAll(Collection<?> c)
    {
    	throw new UnsupportedOperationException();
    }

    public boolean removeAll(Collection<?> c)
    {
    	boolean changed = false;
    	for (Object e : c)
    	{
    		// The | is used so that every remove runs, even after one has already returned true.
    		changed = changed | remove(e);
    	}
    	return changed;
    }

    public void replace(Iterable<Integer> newSet)
    {
        Props.acquire();
        try
        {
			// The set is cleared and refilled inside one acquire/release pair.
			clear();
			for (Integer e : newSet)
			{
				add(e);
			}
        }
        finally
        {
			Props.release();
        }
    }
    
    public boolean isSelectable(HierarchyID<T> id)
    {
    	// Only non-negative integer identifiers are selectable
    	if (id.getIntegerID() >= 0)
    	{
    		return true;
    	}
    	else
    	{
    		return false;
    	}
    }
	
	public void selectionAdd(HierarchyID<T> id, NavigableSet<HierarchyID<T>> selected)
	{
		addI(id);
		if (selected != null)
		{
			// Passing null adds the ID exactly as given, with no promotion to its bare ID.
			selectSuperclassIfAllSubclassesAreSelected(id.getIntegerID(), selected);
		}
	}
	
    private void selectSuperclassIfAllSubclassesAreSelected(
			final Integer integer, Set<HierarchyID<T>> selected)
	{
		// If the bare ID is already stored, it covers every entry for that integer, so there is
		// nothing more to do.
		if (containsTopLevel(integer))
		{
			return; // No superclass selection
		}
		else
		{
			// Check that every subclass is now in selection
			boolean allSubclassesSelected = true;
			// contains goes to selectionContains, so an entry covered by a less specific stored ID
			// counts as selected. For example, with selectable entries (5,[x]) and (5,[y]), adding
			// (5,[x]) and then (5,[y]) stores 5 after the second add. If selected has no entry
			// with this ID, the loop finds nothing and the bare ID is added.
			for (HierarchyID<T> id : selected)
			{
				if (integer.equals(id.getIntegerID())
						&& !contains(id))
				{
					allSubclassesSelected = false;
					break;
				}
			}
			if (allSubclassesSelected)
			{
				add(integer);
			}
		}
	}

	public void selectionAddAll(SelectionSet<HierarchyID<T>> source,
			NavigableSet<HierarchyID<T>> selected)
	{
		// Each item goes through selectionAdd, so promotion is checked after every single add.
		for (HierarchyID<T> id : source.selectionIterable())
		{
			selectionAdd(id, selected);
		}
	}

	public void selectionReplace(SelectionSet<HierarchyID<T>> source,
			NavigableSet<HierarchyID<T>> selected)
	{
		// The set is cleared first, so only the items from source remain, plus any bare IDs
		// promoted while adding them.
		clear();
		for (HierarchyID<T> id : source.selectionIterable())
		{
			selectionAdd(id, selected);
		}
	}

	public void selectionClear()
	{
		clear();
	}
	
	public Iterable<HierarchyID<T>> selectionIterable()
	{
		// Yields the full HierarchyID entries, including their additional identifiers, unlike
		// iterator().
		return core(); 
	}
	
	/**
	 * @param id to check for match
	 * @param other candidate
	 * @return true if other is equal or a more specific case of id
	 */
	private boolean matches(HierarchyID<T> id, HierarchyID<T> other)
	{
		// other matches when it has the same integer ID and begins with all of id's identifiers.
		// For example, (3,[a]) matches (3,[a]) and (3,[a,b]) but not (3) or (3,[b]).
		if (other.numAdditionalIdentifiers() < id.numAdditionalIdentifiers()
				|| !other.getIntegerID().equals(id.getIntegerID()))
		{
			return false;
		}
		
		for (int i = 0; i < id.numAdditionalIdentifiers(); i++)
		{
			if (other.getAdditionalIdentifier(i).compareTo(id.getAdditionalIdentifier(i)) != 0)
			{
				return false;
			}
		}
		
		return true;
	}
	
	public Iterable<HierarchyID<T>> getMatchesFromSet(HierarchyID<T> id, NavigableSet<HierarchyID<T>> set)
	{
		// First find the ceiling - hence the lowest value which is >= id
		HierarchyID<T> ceil = set.ceiling(id);
		
		// Now go up through the set, collecting consecutive values matching id
		List<HierarchyID<T>> result = new LinkedList<HierarchyID<T>>();
		
		// The walk stops at the first entry that does not match. For an id with no extras, the
		// ceiling is the first entry for that integer, and every entry for that integer matches,
		// so all of them are returned.
		while (ceil != null && matches(id, ceil))
		{
			result.add(ceil);
			ceil = set.higher(ceil);
		}
		return result;
	}	
	
	class IntegerIterator implements Iterator<Integer>
	{
		
		Iterator<Integer> it;
		
		public IntegerIterator(Set<HierarchyID<T>> selection)
		{
			// The TreeSet removes duplicates and sorts the IDs. For example, entries (2,[a]),
			// (2,[b]) and (5) give 2 and then 5. The IDs are copied when the iterator is built, so
			// later changes to the selection do not show in it.
			TreeSet<Integer> sorted = new TreeSet<Integer>();
			for (HierarchyID<T> id : selection)
			{
				sorted.add(id.getIntegerID());
			}
			it = sorted.iterator();
		}
		
		@Override
		public boolean hasNext()
		{
			return it.hasNext();
		}

		@Override
		public Integer next()
		{
			return it.next();
		}

		@Override
		public void remove()
		{
    		throw new UnsupportedOperationException();
		}
		
		
	}
}
