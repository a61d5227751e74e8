/*
 * Tests memory and freshness of CListCalculated, a list worked out by a Calculation from the
 * sources that calculation names. One test drops a calculated list and waits for it to be
 * collected while a second list, made and listened to inside a helper, must still report a change
 * to the shared source. The other chains calculated lists two deep, with no listeners at all, and
 * checks that the outer list still sees a change made at the bottom.
 */
package org.tornetro.collection.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.tornetro.calculation.Calculation;
import org.tornetro.collection.CList;
import org.tornetro.properties.change.Changeable;
import org.tornetro.properties.list.ListProp;
import org.tornetro.system.Props;

class CListCalculatedTest
{
	/** A calculated list of the doubled source, made on each call as ExperimentDefault.stages makes its lists */
	private static CList<Integer> doubled(final ListProp<Integer> source)
	{
		return new CListCalculated<Integer>(new Calculation<List<Integer>>()
		{
			@Override
			public List<Integer> calculate()
			{
				List<Integer> result = new ArrayList<Integer>();
				for (Integer i : source.get())
					result.add(2 * i);
				return result;
			}

			@Override
			public Set<? extends Changeable> getSources()
			{
				// Only the source's underlying list is named, so adding to that list is what makes
				// this calculation stale.
				return Collections.singleton(source.get());
			}
		});
	}

	/** A calculated list held only through its anonymous listener, as views register theirs */
	private static void follow(ListProp<Integer> source, final List<Integer> heard)
	{
		final CList<Integer> followed = doubled(source);
		// The listener reads the last element, so after the source becomes [1, 5] it records 2 × 5
		// = 10.
		followed.features().addListener((initial, changes) -> heard.add(followed.get(followed.size() - 1)));
	}

	@Test
	void droppedListIsCollectedAndFollowedOneKeepsItsListener() throws InterruptedException
	{
		ListProp<Integer> source = Props.editableList(Integer.class, "source");
		source.get().add(1);
		CList<Integer> dropped = doubled(source);
		assertEquals(2, dropped.get(0));
		// Only a weak reference is kept once the strong one is cleared, so the list can be
		// collected unless something else still reaches it.
		WeakReference<CList<Integer>> ref = new WeakReference<CList<Integer>>(dropped);
		dropped = null;

		List<Integer> heard = new ArrayList<Integer>();
		follow(source, heard);

		// System.gc is only a request, so it is retried up to 50 times, 10 ms apart, stopping as
		// soon as the weak reference clears.
		for (int i = 0; i < 50 && ref.get() != null; i++)
		{
			System.gc();
			Thread.sleep(10);
		}
		assertNull(ref.get());
		// The followed list's listener must fire once for this add, so heard becomes exactly [10].
		source.get().add(5);
		assertEquals(List.of(10), heard);
	}

	@Test
	void listOfListsNobodyFollowsIsWorkedOutAgainAfterTheirSourceChanges()
	{
		ListProp<Integer> source = Props.editableList(Integer.class, "source");
		source.get().add(1);
		final CList<Integer> a = doubled(source);
		final CList<Integer> b = doubled(source);
		// sums depends on a and b rather than on source, so a change to source has to pass through
		// two calculated lists that have no listeners.
		CList<Integer> sums = new CListCalculated<Integer>(new Calculation<List<Integer>>()
		{
			@Override
			public List<Integer> calculate()
			{
				List<Integer> result = new ArrayList<Integer>();
				for (int i = 0; i < a.size(); i++)
					result.add(a.get(i) + b.get(i));
				return result;
			}

			@Override
			public Set<? extends Changeable> getSources()
			{
				// An identity set keeps a and b as two sources even though both hold [2] and would
				// compare equal as lists.
				Set<Changeable> sources = new IdentityHashSet<Changeable>();
				sources.add(a);
				sources.add(b);
				return sources;
			}
		});
		// With source [1], a and b are each [2], so sums is [4]; copying into an ArrayList
		// compares contents only.
		assertEquals(List.of(4), new ArrayList<Integer>(sums));
		source.get().add(3);
		// After source becomes [1, 3], a and b are each [2, 6], so sums becomes [4, 12].
		assertEquals(List.of(4, 12), new ArrayList<Integer>(sums));
	}
}
