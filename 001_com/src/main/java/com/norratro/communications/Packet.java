package com.norratro.communications;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Data packet received from network, containing header and some data */
public class Packet
{
	private final int time, length, type, version;
	private final ByteBuffer data;
	public int time() { return time; }
	public int length() { return length; }
	public int type() { return type; }
	public int version() { return version; }
	
	@Override
	public String toString()
	{
		return String.format("id: %d, length: %d, type: %d, version: %d", time, length, type, version);
	}
	
	/** Creates a packet from a buffer which may be at any parsing stage
	 * 
	 * @param bb buffer allowing reading of packet, positioned at the
	 * 	start of the time int
	 * @return the packet
	 */
	static Packet from(ByteBuffer bb)
	{
		// The header order is time, type, version, then data length. That makes 16 bytes before
		// the data, or 12 without the version.
		int time = bb.getInt();
		int type = bb.getInt();
		int version = bb.getInt();
		// dataCapacity() consumes the length int, so it must run after the earlier header ints are
		// read.
		ByteBuffer dataBuffer = ByteBuffer.allocate(dataCapacity(bb));
		// Ensure data bytebuffer is little endian too
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
		// Copies all bytes left in bb. This assumes bb's limit ends at this packet's data.
		dataBuffer.put(bb);
		dataBuffer.flip();
		
		return new Packet(time, type, version, dataBuffer);
	}
	
	/**
	 * Creates a packet without version information from a buffer which may be at any parsing stage
	 * @param bb
	 */
	static Packet fromWithoutVersion(ByteBuffer bb)
	{
		// These packets have no version, so -1 is used
		int time = bb.getInt();
		int type = bb.getInt();
		int version = -1;
		ByteBuffer dataBuffer = ByteBuffer.allocate(dataCapacity(bb));
		// Ensure data bytebuffer is little endian too
		dataBuffer.order(ByteOrder.LITTLE_ENDIAN);
		dataBuffer.put(bb);
		dataBuffer.flip();
		
		return new Packet(time, type, version, dataBuffer);
	}
	
	/**
	 * Reads the data length int from the buffer and returns the capacity
	 * needed for the data part, which is never more than the bytes remaining
	 * @param bb buffer positioned at the data length int
	 * @return capacity for the data buffer
	 */
	private static int dataCapacity(ByteBuffer bb)
	{
		int dataLength = bb.getInt();
		if (dataLength < 0)
			throw new IllegalArgumentException("Invalid packet data length " + dataLength);
		// Capped at the bytes remaining, so a short or truncated buffer gives a shorter packet
		// rather than an overflow. For example, a declared length of 100 with 40 bytes left gives
		// 40.
		return Math.min(dataLength, bb.remaining());
	}
	
	private Packet(int time, int type, int version, ByteBuffer data)
	{
		this.time = time;
		this.type = type;
		// The length is set from the limit after flip, so it reflects the bytes actually copied.
		this.length = data.limit(); // This way buffer can be used to create data
			// as well as data slices, while still having length reflect
			// the actual capacity (length property should be used by clients
			// as "the length of the data part of this packet")
		this.version = version;
		this.data = data;
	}
	
	/** @return an <em>immutable</em> view of the data in this packet.  These will contain bytes
	 * 	in <b>little endian</b> order. If they are to be copied, the
	 *  duplicate() method of ByteBuffer should be used to create a new ByteBuffer with the same
	 *  content but independent limit, position, mark.
	 */
	public ByteBuffer data()
	{
		// Each call returns a new view with its own position, so callers can't move each other's
		// position or change the data.
		ByteBuffer immutable = data.asReadOnlyBuffer();
		// Ensure data bytebuffer is little-endian
		immutable.order(ByteOrder.LITTLE_ENDIAN);
		return immutable;
	}
	
	/**
	 * @return Payload for a given packet type which does nothing, however the
	 * packet type() value of this payload will be that given
	 * @param type
	 */
	public static Payload empty(final int type)
	{
		// The payload has no body, for sending commands that are only a type.
		return new PayloadAllVersions()
		{
			@Override
			public int type()
			{
				return type;
			}
			@Override
			public void marshal(ByteBuffer buffer)
			{
				// No data to build
			}
		};
	}
	
}
