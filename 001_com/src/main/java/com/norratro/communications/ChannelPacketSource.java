package com.norratro.communications;

import java.io.IOException;
import java.nio.channels.ReadableByteChannel;

import org.tornetro.properties.Prop;
import org.tornetro.util.NoInstanceAvailableException;
import org.tornetro.util.Source;

/**
 * Packet source which reads packets from a byte channel, providing
 * progress information if required
 * 
 */
public class ChannelPacketSource implements Source<Packet>
{
	private final Prop<Double> progress;
	private final ReadableByteChannel channel;
	private final long total;
	private long done = 0;
	
	/**
	 * Construct with a given channel, and no progress information
	 * @param channel
	 */
	public ChannelPacketSource(ReadableByteChannel channel)
	{
		// A total of 1 keeps the progress division defined; with a null progress prop the total is
		// never read.
		this(channel, 1, null);
	}
	
	/**
	 * Construct with given properties.
	 * Progress is set to zero on construction, and updated as
	 * packets are read.
	 * @param channel
	 * @param total
	 * @param progress
	 */
	public ChannelPacketSource(ReadableByteChannel channel, long total, Prop<Double> progress)
	{
		this.channel = channel;
		this.progress = progress;
		this.total = total;
		// Starting from zero lets the 0.01 step check in get() compare against a known value.
		if (progress != null) progress.set(0.0);
	}

	@Override
	public Packet get() throws NoInstanceAvailableException
	{
		Packet p;
		try
		{
			// An IOException is wrapped because Source.get cannot throw checked exceptions.
			p = PacketIO.channelToBuffer(channel);
		} catch (IOException e)
		{
			throw new ITISRuntimeCommsException(e);
		}
		
		if (progress != null)
		{
			// Count the 12 header bytes as well as the data
			done += 12 + p.length();
			double last = progress.get();
			double d = ((double)done) / total;
			// Progress is only pushed in steps of at least 0.01, so listeners see at most about
			// 100 updates. For example, with a total of 10000, a change needs at least 100 more
			// bytes.
			if ((d - last) >= 0.01)
			{
				progress.set(d);
			}
		}
		
		return p;
	}

}
