package org.tornetro.graph.generic.selection;

/**
 * Default implementation
 * 
 * @param <T> extra parameter type
 */
public class HierarchyIDDefault<T extends Comparable<T>> implements HierarchyID<T>
{
    private int id;

    private T extra;
    
    /**
     * Comparator
     */
    final HierarchyIDComparator<T> comparator = new HierarchyIDComparator<T>();
    
    /**
     * @param id hierarchical ID
     */
    public HierarchyIDDefault(int id)
    {
        // A null extra means no additional identifiers, so this ID compares equal to any other
        // bare ID with the same integer.
        this(id, null);
    }

    /**
     * @param id hierarchical ID
     * @param extra code, may be null
     */
    public HierarchyIDDefault(int id, T extra)
    {
        this.id = id;
        this.extra = extra;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Integer getIntegerID()
    {
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int numAdditionalIdentifiers()
    {
        // Holds at most one additional identifier, so the count is only ever 0 or 1.
        if (extra == null)
        {
            return 0;
        }
        else
        {
            return 1;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public T getAdditionalIdentifier(int index)
    {
        // Ignores index; callers must stay below numAdditionalIdentifiers(), so only index 0 is
        // ever asked for when extra is set.
        return extra;
    }

    public int compareTo(HierarchyID<T> id2)
	{
		return comparator.compare(this, id2);
	}
    
}
