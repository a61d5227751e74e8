/*
 * Decodes each incoming packet into a DiagnosticsReading and hands it to every registered target,
 * in the order they were added, on the caller's thread. Put, add and remove all lock the decoder,
 * so the list cannot change during delivery.
 */
package com.norratro.pcr.driver.real32.diagnostics;

import com.norratro.communications.Packet;

import java.util.ArrayList;
import java.util.List;

import org.tornetro.util.Target;

public class DiagnosticsReadingDecoder implements Target<Packet>
{
	List<Target<DiagnosticsReading>> targets = new ArrayList<Target<DiagnosticsReading>>();
	
	/**
	 * Create a decoder with no targets
	 */
	public DiagnosticsReadingDecoder()
	{
		
	}

	@Override
	public synchronized void put(Packet bean)
	{
		// A packet whose type is not 9001 throws IllegalArgumentException here, so no target
		// receives it.
		DiagnosticsReading reading = DiagnosticsReading.createFromPacket(bean);
		for (Target<DiagnosticsReading> t : targets)
		{
			t.put(reading);
		}
	}
	
	public synchronized void addTarget(Target<DiagnosticsReading> t)
	{
		// Duplicates are kept, so a target added twice gets each reading twice.
		targets.add(t);
	}

	public synchronized void removeTarget(Target<DiagnosticsReading> t)
	{
		targets.remove(t);
	}
}
