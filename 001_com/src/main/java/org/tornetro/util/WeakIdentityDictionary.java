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
	/**
	 * Values are held strongly. A value that refers to its own key keeps that key from being
	 * collected.
	 */
	private final Map<IdentityKey, V> map = new HashMap<IdentityKey, V>();

	/**
	 * The collected keys of every dictionary, so that an entry goes soon after its key is
	 * collected even when its dictionary is not used again
	 */
	private static final ReferenceQueue<Object> QUEUE = new ReferenceQueue<Object>();

	/**
	 * @param key key
	 * @return value for the key, or null if none
	 */
	public V get(K key)
	{
		// Expunging happens before taking this lock. expunge locks one dictionary at a time, so no
		// thread ever holds two dictionary locks.
		expunge();
		synchronized (this)
		{
			// A lookup key has a null owner and is not registered with QUEUE, so it never reaches
			// expunge.
			return map.get(new IdentityKey(key, null));
		}
	}

	/**
	 * @param key key
	 * @param value value for the key
	 */
	public void put(K key, V value)
	{
		expunge();
		synchronized (this)
		{
			// Stored keys carry this dictionary as owner, so expunge knows which map to remove
			// them from.
			map.put(new IdentityKey(key, this), value);
		}
	}

	/**
	 * @param key key
	 * @return the value the key had, or null if none
	 */
	public V remove(K key)
	{
		expunge();
		synchronized (this)
		{
			return map.remove(new IdentityKey(key, null));
		}
	}

	/**
	 * @return the keys not yet garbage collected
	 */
	public List<K> keys()
	{
		expunge();
		synchronized (this)
		{
			return liveKeys();
		}
	}

	/**
	 * @return weak references to the keys, to go through them without holding them all
	 */
	@SuppressWarnings("unchecked")
	public List<Reference<K>> keyReferences()
	{
		expunge();
		synchronized (this)
		{
			List<Reference<K>> references = new ArrayList<Reference<K>>(map.size());
			for (IdentityKey k : map.keySet())
			{
				// Valid because IdentityKey is a WeakReference. Its get returns null once the key
				// is collected.
				references.add((Reference<K>) (Reference<?>) k);
			}
			return references;
		}
	}

	private List<K> liveKeys()
	{
		List<K> keys = new ArrayList<K>(map.size());
		for (IdentityKey k : map.keySet())
		{
			@SuppressWarnings("unchecked")
			K key = (K) k.get();
			// Skips keys already collected whose entries expunge has not yet removed.
			if (key != null) keys.add(key);
		}
		return keys;
	}

	/**
	 * Remove the entries of collected keys, each under the lock of its own dictionary only
	 */
	private static void expunge()
	{
		Reference<?> ref;
		while ((ref = QUEUE.poll()) != null)
		{
			// Only keys made by put are registered with QUEUE, so owner is never null here.
			WeakIdentityDictionary<?, ?> owner = ((IdentityKey) ref).owner;
			synchronized (owner)
			{
				// Works after the referent is cleared: equals still matches the same reference
				// object, and its hash was fixed at construction.
				owner.map.remove(ref);
			}
		}
	}

	/** Weak reference to a key, equal to another for the same referent */
	private static class IdentityKey extends WeakReference<Object>
	{
		private final int hash;

		/** The dictionary holding this key, null for a key only looked up */
		private final WeakIdentityDictionary<?, ?> owner;

		IdentityKey(Object referent, WeakIdentityDictionary<?, ?> owner)
		{
			super(referent, owner == null ? null : QUEUE);
			this.owner = owner;
			// Taken now because the referent may be cleared later, and the hash must not change
			// while the key is in the map.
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
			// A cleared key equals only itself, never another cleared key.
			return referent != null && referent == ((IdentityKey) obj).get();
		}
	}
}
