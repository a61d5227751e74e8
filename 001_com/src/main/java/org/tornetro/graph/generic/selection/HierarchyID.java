package org.tornetro.graph.generic.selection;

import java.util.Comparator;

import org.tornetro.properties.change.Immutable;

/**
 * The ID of something in a hierarchical structure
 * <p>
 * An object in a hierarchical structure has an integer 'hierarchical ID',
 * since it may be a parent class for an associated selection set.
 * <p>
 * In addition, the object can have a number of additional (immutable) identifiers of 
 * a given type, for example a string called "Name" may be used to identify details
 * of a method. These additional objects must support full comparisons.
 * <p>
 * For example, in a method selection set, the 'Setter1' method may have an additional
 * identifier of "Object2", since it is a setter for a second level object.
 * Setter2 may have an additional identifier of "Boolean" since it acts on the
 * 'Boolean' primitive type.
 * <p>
 * These additional identifiers allow selections at a given hierarchical level, e.g.
 * at level 3, to be made only for certain methods at that level.
 * Matching additional identifiers indicates that both IDs are at the same point in the
 * hierarchy, and that both methods, for example, operate on the same primitive class.
 * 
 * @param <T> type of additional identifiers
 */
public interface HierarchyID<T extends Comparable<T>> extends Immutable, Comparable<HierarchyID<T>>
{
	/**
	 * A comparator for HierarchyID
	 */
	public static class HierarchyIDComparator<T extends Comparable<T>> implements Comparator<HierarchyID<T>>
	{
		public HierarchyIDComparator()
		{

		}

		public int compare(HierarchyID<T> id1, HierarchyID<T> id2)
		{
			// Orders first by integer ID; the additional identifiers only break ties.
			int result = id1.getIntegerID().compareTo(id2.getIntegerID());
			if (result != 0)
			{
				return result;
			}
			else
			{
				// With equal integer IDs, fewer additional identifiers sorts first, so a bare ID
				// precedes every refined ID at the same level, e.g. (3) < (3,"Boolean").
				int extra1 = id1.numAdditionalIdentifiers();
				int extra2 = id2.numAdditionalIdentifiers();
				if (extra1 < extra2)
				{
					return -1;
				}
				else if (extra1 > extra2)
				{
					return 1;
				}
				else
				{
					// Counts are equal here, so identifiers are compared pairwise in index order
					// and the first difference decides.
					for (int i = 0; i < extra1; i++)
					{
						// Each additional identifier must be non-null when its ID is compared,
						// since compareTo is called on it.
						int match = id1.getAdditionalIdentifier(i).compareTo(id2.getAdditionalIdentifier(i));
						
						if (match != 0)
						{
							return match;
						}
					}
				}
			}
			// Zero only when the integer ID and every additional identifier match, which is what
			// lets a TreeSet treat two distinct ID objects as the same entry.
			return 0;
		}
	};
	
	
    /**
     * @return hierarchical ID
     */
    Integer getIntegerID();
	
    /**
     * @return number of additional identifiers
     */
    int numAdditionalIdentifiers();
    
    /**
     * @param index starting at 0
     * @return a typed additional identifier
     */
    T getAdditionalIdentifier(int index);
    
}
