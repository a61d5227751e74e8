/*
 * Wraps a non-blocking socket so that each read fills the whole buffer and each write sends the
 * whole buffer, or else an IOException is thrown. The constructor polls until the connection
 * completes, closing the socket if it fails or times out. One timeoutMillis value, changeable
 * through setTimeoutMillis, limits both reads and writes. The limit counts idle time only, because
 * the deadline restarts whenever bytes move.
 */
package com.norratro.communications;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Network channel on which data can be read and written
 * 
 * <p>Data may be read from and written to the instrument using
 * this channel.
 * 
 */
public class ITISCommsChannel implements ReadableByteChannel, WritableByteChannel
{
	private final SocketChannel channel;
	private long timeoutMillis;
	
	/**
	 * This only starts a non-blocking connect, which returns at once; the constructor's
	 * finishConnect loop completes it.
	 */
	private static SocketChannel createSocketChannel(InetSocketAddress address, long timeoutMillis) throws IOException
	{
		SocketChannel channel = SocketChannel.open();
		channel.configureBlocking(false);
		channel.connect(address);
		return channel;
	}
	
	public ITISCommsChannel(InetSocketAddress address, long timeoutMillis) throws IOException
	{
		this.timeoutMillis = timeoutMillis;
		
		channel = createSocketChannel(address, timeoutMillis);
		long until = System.currentTimeMillis() + timeoutMillis;
		try
		{
			// The loop checks for a finished connection every 100 ms, so a failed connect can take
			// up to about timeoutMillis plus 100 ms to be reported.
			while (!channel.finishConnect() && System.currentTimeMillis() < until)
			{
				try
				{
					Thread.sleep(100);
				} catch (InterruptedException e)
				{
					// Ignore
				}
			}
		} catch (IOException e)
		{
			// If finishConnect throws, for example when the connection is refused, the socket is
			// closed before the exception is passed on.
			channel.close();
			throw e;
		}
		
		// The loop can end by deadline while the connect is still pending, so this check is needed
		// to report a timeout.
		if (!channel.isConnected())
		{
			channel.close();
			throw new ITISNetworkTimeoutException("Network connection timed out.");
		}
	}

	public boolean isConnected()
	{
		return channel.isConnected();
	}
	
	@Override
	public final boolean isOpen()
	{
		return channel.isOpen();
	}

	@Override
	public final void close() throws IOException
	{
		channel.close();
	}
	
	/**
	 * Set the timeout after which reads or writes should fail
	 * @param timeoutMillis
	 */
	public void setTimeoutMillis(long timeoutMillis)
	{
		this.timeoutMillis = timeoutMillis;
	}
	
	public long getTimeoutMillis()
	{
		return timeoutMillis;
	}

	@Override
	public int read(ByteBuffer dst) throws IOException
	{
		long startTimeMillis = System.currentTimeMillis();
		long until = startTimeMillis + timeoutMillis;
		// The method returns only once dst is full, so the count taken before the loop is the
		// number of bytes read; a 12-byte buffer returns 12.
		int written = dst.remaining();
		// A non-blocking read may return 0, so this loop spins. With timeoutMillis of 1000, a peer
		// sending one byte every 500 ms never times out.
		while (dst.hasRemaining() && System.currentTimeMillis() < until)
		{
			int read = channel.read(dst);
			if (read == -1)
			{
				// End of stream is treated as a failure, so this method never returns -1.
				throw new IOException("Reached end of network stream while reading, this should not occur");
			} else if (read > 0)
			{
				// Data was actually read, so reset timeout
				until = System.currentTimeMillis() + timeoutMillis;
			}
		}
		
		// On a timeout, the bytes already read stay in dst, with its position moved past them.
		if (dst.hasRemaining())
		{
			throw new IOException("Timed out while reading from network, with " + dst.remaining() + " byte(s) still to read, " +
					"started reading at " + startTimeMillis + ", intending to end at " + until + " given timeout " + timeoutMillis +
					", current time is " + System.currentTimeMillis());
		} else
		{
			return written;
		}
	}

	@Override
	public int write(ByteBuffer src) throws IOException
	{
		long until = System.currentTimeMillis() + timeoutMillis;
		int written = src.remaining();
		// Writes use the same idle timeout as reads, and the deadline restarts after every partial
		// write.
		while (src.hasRemaining() && System.currentTimeMillis() < until)
		{
			if (channel.write(src) > 0)
			{
				// Data was actually written, so reset timeout
				until = System.currentTimeMillis() + timeoutMillis;
			} 
		}
		
		if (src.hasRemaining())
		{
			throw new IOException("Timed out while writing to network, with " + src.remaining() + " bytes still to write");
		} else
		{
			return written;
		}
	}
	

}
