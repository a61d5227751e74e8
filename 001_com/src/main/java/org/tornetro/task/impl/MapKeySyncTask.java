package org.tornetro.task.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.collection.CList;
import org.tornetro.collection.CMap;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Changeable;
import org.tornetro.system.Props;
import org.tornetro.task.Task;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * {@link Task} keeping the keys of a map the same as the elements of a list:
 * keys not in the list are removed, and each element of the list that is not
 * a key is added with a new value from a {@link Source}
 *
 * @param <K> key type
 * @param <V> value type
 */
public class MapKeySyncTask<K, V> implements Task
{
	private static final Logger logger = Logger.getLogger(MapKeySyncTask.class.getName());

	private final Prop<? extends CList<K>> keys;

	private final Prop<? extends CMap<K, V>> map;

	private final Source<? extends V> values;

	private final Set<Changeable> sources;

	/**
	 * @param keys list of the keys the map is to have
	 * @param map map to keep in step
	 * @param values source of values for new keys
	 */
	public MapKeySyncTask(Prop<? extends CList<K>> keys, Prop<? extends CMap<K, V>> map,
			Source<? extends V> values)
	{
		this.keys = keys;
		this.map = map;
		this.values = values;
		// An identity set holding both props, so a change to either the key list or the map makes
		// the task run.
		Set<Changeable> set = Collections.newSetFromMap(new IdentityHashMap<Changeable, Boolean>());
		set.add(keys);
		set.add(map);
		sources = Collections.unmodifiableSet(set);
	}

	@Override
	public void respond(AtomicBoolean cancel)
	{
		// Held for the whole sync, and released in the finally block even on the early return or a
		// failure.
		Props.acquire();
		try
		{
			CList<K> keyList = keys.get();
			CMap<K, V> m = map.get();
			// With no list or no map there is nothing to sync.
			if (keyList == null || m == null) return;
			// A copy, so the map's own key set is not walked while keys are removed. E.g. keys {a,
			// b, c} and list [b, d]: a and c are removed, then d is added.
			List<K> stale = new ArrayList<K>(m.keySet());
			stale.removeAll(keyList);
			for (K key : stale)
			{
				m.remove(key);
			}
			for (K key : keyList)
			{
				// Null elements are skipped, and a key listed twice gets one value, as the map
				// holds it after the first put.
				if (key != null && !m.containsKey(key))
				{
					try
					{
						m.put(key, values.get());
					}
					catch (NoInstanceAvailableException e)
					{
						// The key stays absent and the loop goes on; it is tried again when the
						// task next runs.
						logger.log(Level.WARNING, "No value for new key " + key, e);
					}
				}
			}
		}
		finally
		{
			Props.release();
		}
	}

	@Override
	public Set<? extends Changeable> getSources()
	{
		return sources;
	}
}
