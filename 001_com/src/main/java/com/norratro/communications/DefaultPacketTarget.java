package com.norratro.communications;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tornetro.util.Target;

/**
 * Default packet target by which other targets can be added and removed, and which passes packets
 * to all targets of the type given by the packet's type()
 * 
 */
public class DefaultPacketTarget implements Target<Packet>
{
	/**
	 * Maps a packet type to its targets. A type with no targets has no entry at all.
	 */
	private final Map<Integer, List<Target<Packet>>> targets;
	private final Object lock = new Object();
	
	/**
	 * Construct with no targets
	 */
	public DefaultPacketTarget()
	{
		this.targets = new HashMap<>();
	}
	
	/**
	 * Put the packet into all targets of the appropriate type
	 */
	@Override
	public void put(Packet element)
	{
		synchronized (lock)
		{
			// Packets of a type with no registered targets are dropped without notice.
			List<Target<Packet>> forType = targets.get(element.type());
			if (forType != null)
			{
				for (Target<Packet> t : forType)
				{
					// Targets are called while the lock is held, so a target must not add or
					// remove targets from another thread and wait for it.
					t.put(element);
				}
			}
		}
	}

	/**
	 * Add a target of the given type
	 * @param type type corresponding to packet type
	 * @param target
	 */
	public void addTarget(int type, Target<Packet> target)
	{
		synchronized (lock)
		{
			List<Target<Packet>> forType = targets.get(type);
			if (forType == null)
			{
				forType = new LinkedList<>();
				targets.put(type, forType);
			}
			// Adding the same target twice means it receives every packet twice.
			forType.add(target);
		}
	}
	
	/**
	 * Remove a target of the given type
	 * @param type type corresponding to packet type
	 * @param target
	 */
	public void removeTarget(int type, Target<Packet> target)
	{
		synchronized (lock)
		{
			List<Target<Packet>> forType = targets.get(type);
			if (forType != null)
			{
				forType.remove(target);
				// The entry is dropped once it is empty, so the map keeps no empty lists.
				if (forType.isEmpty()) targets.remove(type);
			}
		}
	}
}
