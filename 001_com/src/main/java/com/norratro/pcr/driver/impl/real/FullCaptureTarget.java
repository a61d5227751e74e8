/*
 * Collects the blocks of a full-capture acquisition from successive packets. When a block flagged
 * as last arrives, it joins all the blocks in arrival order into one little-endian buffer and
 * hands it to the target as a BinaryImageDefault of the given width and height.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.Packet;
import com.norratro.imaging.image.impl.BinaryImageDefault;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedList;
import java.util.List;

import org.tornetro.util.Target;

/**
 * Packet target for full capture acquisitions
 */
public class FullCaptureTarget implements Target<Packet>
	{
	/**
	 * Holds the blocks received so far for the current acquisition. The list is kept across put
	 * calls and emptied after each image is built.
	 */
	final List<ByteBuffer> buffers = new LinkedList<ByteBuffer>();
	
	private Target<BinaryImageDefault> target;
	
	private final int width;
	private final int height;
	
	static class Block
		{
		int file;
		int block;
		int count;
		boolean done;
		ByteBuffer data;
		}

	public FullCaptureTarget(Target<BinaryImageDefault> target, int width, int height)
		{
		super();
		this.target = target;
		this.width = width;
		this.height = height;
		}

	@Override
	public void put(Packet t)
		{
		ByteBuffer buf = t.data();
		
		Block b = new Block();
		b.file = buf.getInt();
		b.block = buf.getInt();
		b.count = buf.getInt();
		b.done = buf.getInt() == 1 ? true : false;
		// Each packet starts with four ints: file, block, count and a done flag. Only count and
		// done are used, and count must fit within the rest of the packet.
		if(b.count < 0 || b.count > buf.remaining())
			{
			throw new IllegalArgumentException("Invalid block byte count " + b.count + ", packet has " + buf.remaining() + " bytes remaining");
			}
		b.data = ByteBuffer.allocate(b.count);
		// Limiting the source buffer makes put copy exactly count bytes and ignore anything after
		// them.
		buf.limit(buf.position() + b.count);
		b.data.put(buf);
		b.data.flip();
		b.data.order(ByteOrder.LITTLE_ENDIAN);
		b.data.position(0);
		
		buffers.add(b.data);
		
		// Last block received, combine all blocks into one image
		if(b.done)
			{
			// The total size is the sum of the remaining bytes in each block; for example, blocks
			// of 1000 and 500 bytes give a 1500-byte buffer.
			int acqsize = 0;
			for(ByteBuffer buf2 : buffers)
				{
				acqsize += buf2.remaining();
				}
			
			ByteBuffer buf2 = ByteBuffer.allocate(acqsize);
			for(ByteBuffer buf3 : buffers)
				{
				buf2.put(buf3);
				}
			buffers.clear();
			buf2.order(ByteOrder.LITTLE_ENDIAN);
			target.put(new BinaryImageDefault(buf2, width, height));
			}
		}

	}
