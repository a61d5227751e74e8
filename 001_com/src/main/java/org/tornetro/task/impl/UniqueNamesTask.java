package org.tornetro.task.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.collection.CList;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.util.StringUtilities;
import org.tornetro.view.info.Named;

/**
 * {@link Task} keeping the names of the elements of a list unique: an element
 * whose name an earlier element already has is renamed by incrementing the
 * number at the end of its name (e.g. "Gene A1" becomes "Gene A2") until it is unique
 */
public class UniqueNamesTask implements Task
{
	private final Prop<? extends CList<? extends Named>> list;

	private final Prop<Boolean> active;

	private final Set<Changeable> sources;

	private UniqueNamesTask(Prop<? extends CList<? extends Named>> list, Prop<Boolean> active)
	{
		this.list = list;
		this.active = active;
		Set<Changeable> set = Collections.newSetFromMap(new IdentityHashMap<Changeable, Boolean>());
		set.add(list);
		if (active != null) set.add(active);
		sources = Collections.unmodifiableSet(set);
	}

	/**
	 * @param list list whose element names are kept unique
	 * @return task keeping the names unique
	 */
	public static Task get(Prop<? extends CList<? extends Named>> list)
	{
		// Without an active prop the names are always kept unique.
		return new UniqueNamesTask(list, null);
	}

	/**
	 * @param list list whose element names are kept unique
	 * @param active the names are only changed while this is true
	 * @return task keeping the names unique
	 */
	public static Task get(Prop<? extends CList<? extends Named>> list, Prop<Boolean> active)
	{
		return new UniqueNamesTask(list, active);
	}

	@Override
	public void respond(AtomicBoolean cancel)
	{
		Props.acquire();
		try
		{
			// A null or false active value means no renaming.
			if (active != null && !Boolean.TRUE.equals(active.get())) return;
			CList<? extends Named> elements = list.get();
			if (elements == null) return;
			Set<String> used = new HashSet<String>();
			// A copy, so the loop does not walk the live list while names are being set.
			for (Named element : new ArrayList<Named>(elements))
			{
				if (element == null) continue;
				String name = element.name().get();
				if (name == null) continue;
				// The first element holding a name keeps it, and only later ones are renamed.
				if (used.contains(name))
				{
					do
					{
						name = StringUtilities.incrementName(name);
					}
					while (used.contains(name) || nameInList(elements, name));
					element.name().set(name);
				}
				used.add(name);
			}
		}
		finally
		{
			Props.release();
		}
	}

	/** True if an element of the list has the name */
	private static boolean nameInList(List<? extends Named> elements, String name)
	{
		for (Named element : elements)
		{
			// Null elements and elements with null names never match.
			if (element != null && name.equals(element.name().get())) return true;
		}
		return false;
	}

	@Override
	public Set<? extends Changeable> getSources()
	{
		return sources;
	}
}
