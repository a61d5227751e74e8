package org.tornetro.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Map from keys, compared by identity and weakly held, to values. An entry goes
 * once its key has been garbage collected.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class WeakIdentityDictionary<K, V>
{
	private final Map<IdentityKey, V> map = new HashMap<IdentityKey, V>();

	private final ReferenceQueue<Object> queue = new ReferenceQueue<Object>();

	/**
	 * @param key key
	 * @return value for the key, or null if none
	 */
	public synchronized V get(K key)
	{
		expunge();
		return map.get(new IdentityKey(key, null));
	}

	/**
	 * @param key key
	 * @param value value for the key
	 */
	public synchronized void put(K key, V value)
	{
		expunge();
		map.put(new IdentityKey(key, queue), value);
	}

	/**
	 * @param key key
	 * @return the value the key had, or null if none
	 */
	public synchronized V remove(K key)
	{
		expunge();
		return map.remove(new IdentityKey(key, null));
	}

	/**
	 * @return the keys not yet garbage collected
	 */
	public synchronized List<K> keys()
	{
		expunge();
		List<K> keys = new ArrayList<K>(map.size());
		for (IdentityKey k : map.keySet())
		{
			@SuppressWarnings("unchecked")
			K key = (K) k.get();
			if (key != null) keys.add(key);
		}
		return keys;
	}

	private void expunge()
	{
		Reference<?> ref;
		while ((ref = queue.poll()) != null)
		{
			map.remove(ref);
		}
	}

	/** Weak reference to a key, equal to another for the same referent */
	private static class IdentityKey extends WeakReference<Object>
	{
		private final int hash;

		IdentityKey(Object referent, ReferenceQueue<Object> queue)
		{
			super(referent, queue);
			hash = System.identityHashCode(referent);
		}

		@Override
		public int hashCode()
		{
			return hash;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this) return true;
			if (!(obj instanceof IdentityKey)) return false;
			Object referent = get();
			return referent != null && referent == ((IdentityKey) obj).get();
		}
	}
}
