package com.norratro.pcr.profile;

import java.util.Comparator;
import java.util.Iterator;
import java.util.Set;

import org.tornetro.collection.CList;

/**
 * Orders profiles for sorting: nulls last, then multiprofiles before constant ones, then by
 * structure and stage values.
 */
public class ProfileComparator implements Comparator<Profile>
{

	@Override
	public int compare(Profile a, Profile b)
	{
		// Handle null cases first.
		{
			if (a == null && b == null)
			{
				return 0;
			}

			if (a == null && b != null)
			{
				// b < a (means, b is ahead of a when sorted)
				return 1;
			}

			if (a != null && b == null)
			{
				// a < b (means, a is ahead of b when sorted)
				return -1;
			}
		}

		// Constant profiles are compared directly; two multiprofiles are compared through their
		// sets of constant profiles.
		if (a.isConstantProfile() || b.isConstantProfile())
		{
			// If we got here, at least one of a and b is a constant profile.
			// If b is a constant profile, but a isn't, then a < b => a is ahead of b when sorted
			if (!a.isConstantProfile() && b.isConstantProfile())
			{
				return -1;
			}
			
			// If a is a constant profile, but b isn't, then b < a
			if (a.isConstantProfile() && !b.isConstantProfile())
			{
				return 1;
			}

			// At this point, both a and b are constant profiles
			CList<Phase> aPhases = a.phases().get();
			CList<Phase> bPhases = b.phases().get();
			
			// a < b -> a is ahead of b when sorted
			if (aPhases.size() < bPhases.size())
			{
				return -1;
			}
			
			// b < a -> b is ahead of a when sorted
			if (aPhases.size() > bPhases.size())
			{
				return 1;
			}

			Iterator<Phase> aPhasesIterator = aPhases.iterator();
			Iterator<Phase> bPhasesIterator = bPhases.iterator();

			while (aPhasesIterator.hasNext() && bPhasesIterator.hasNext())
			{
				Phase nextA = aPhasesIterator.next();
				Phase nextB = bPhasesIterator.next();

				CList<Stage> aStages = nextA.stages().get();
				CList<Stage> bStages = nextB.stages().get();
				
				if (aStages.size() < bStages.size())
				{
					return -1;
				}

				if (aStages.size() > bStages.size())
				{
					return 1;
				}

				Iterator<Stage> aStageIterator = aStages.iterator();
				Iterator<Stage> bStageIterator = bStages.iterator();

				while (aStageIterator.hasNext() && bStageIterator.hasNext())
				{
					Stage nextAStage = aStageIterator.next();
					Stage nextBStage = bStageIterator.next();
					
					// Stage values compare temperature first, then hold, then rate; a null value
					// in either stage throws NullPointerException.
					int temperatureComparitor = nextAStage.temperature().get().compareTo(nextBStage.temperature().get());
					if (temperatureComparitor != 0)
					{
						return temperatureComparitor;
					}

					int holdComparitor = nextAStage.hold().get().compareTo(nextBStage.hold().get());
					if (holdComparitor != 0)
					{
						return holdComparitor;
					}
					
					int rateComparitorr = nextAStage.rate().get().compareTo(nextBStage.rate().get());
					if (rateComparitorr != 0)
					{
						return rateComparitorr;
					}
				}
			}
		} else
		{
			// Set iteration order decides which pairs are compared, so the result depends on how
			// each set orders its members.
			Set<Profile> setA = a.getUniqueConstantProfiles();
			Set<Profile> setB = b.getUniqueConstantProfiles();

			// Handle size of the sets first. Smaller sets < bigger sets
			if (setA.size() < setB.size())
			{
				return -1;
			}

			if (setA.size() > setB.size())
			{
				return 1;
			}

			// At this point the set sizes are the same
			Iterator<Profile> iteratorA = setA.iterator();
			Iterator<Profile> iteratorB = setB.iterator();
			while (iteratorA.hasNext() && iteratorB.hasNext())
			{
				Profile nextA = iteratorA.next();
				Profile nextB = iteratorB.next();
				// Each member should be a constant profile, so this recursion goes no deeper than
				// one level.
				int comparitor = compare(nextA, nextB);
				if (comparitor != 0)
				{
					return comparitor;
				}
			}
		}
		// Equal structure and values give 0 even when the two profiles are different objects.
		return 0;
	}
}
