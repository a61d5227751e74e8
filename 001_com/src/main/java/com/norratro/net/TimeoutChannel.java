package com.norratro.net;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;

import org.tornetro.transformer.Transformer;

/**
 * A socket channel wrapper whose connect, read and write operations give up
 * after a timeout.
 */
public class TimeoutChannel implements ReadableByteChannel,
	WritableByteChannel
{
    /**
     * The connection
     */
    private final SocketChannel channel;
    
    /**
     * The timeout in milliseconds for a connect, read or write attempt
     */
    private final long timeoutMillis;
    
    /**
     * Opens a socket channel in non-blocking mode and starts connecting it to
     * the given address. The connection may not be complete on return.
     * 
     * @param address The address to connect to
     * @return the socket channel
     * @throws IOException
     */
    private static SocketChannel createSocketChannel(InetSocketAddress address)
	throws IOException
    {
	// The non-blocking interface is used so that the connection attempt
	// can be given a timeout
	SocketChannel retVal = SocketChannel.open();
	// Without non-blocking mode, connect would block until the OS gives up, and the caller's
	// timeout could not apply.
	retVal.configureBlocking(false);
	retVal.connect(address);
	return retVal;
    }
    
    /**
     * Create a channel connected to a particular address
     * @param address The address to connect to
     * @throws TimeoutException if no connection could be established
     * within the timeout
     * @throws IOException
     */
    public TimeoutChannel(InetSocketAddress address, long timeoutMillis)
	throws IOException
    {
	this.timeoutMillis = timeoutMillis;
	channel = createSocketChannel(address);
	
	// Cycle at 100ms until the connection becomes complete or times out
	long endTime = System.currentTimeMillis() + timeoutMillis;
	
	// finishConnect is called at least once even with a zero timeout, and it throws if the
	// connection is refused rather than returning false.
	try
	{
	    while (!channel.finishConnect() && System.currentTimeMillis() < endTime)
	    {
		try
		{
		    // Polling every 100ms means the wait can overrun the timeout by up to one sleep period.
		    Thread.sleep(100);
		}
		catch (InterruptedException e)
		{
		    // nothing to do, we'll wake up again soon
		}
	    }
	}
	catch (IOException e)
	{
	    channel.close();
	    throw e;
	}
	
	// isConnected is checked rather than the loop result, because the loop can also exit on the
	// deadline just as the connect completes.
	if (!channel.isConnected())
	{
	    // The channel is closed before the throw, so a failed constructor leaves no open socket
	    // behind.
	    channel.close();
	    throw new TimeoutException("Network connection timed out.");
	}
    }
    
    public boolean isConnected()
    {
	return channel.isConnected();
    }
    
    /**
     * Determine whether the channel is open or not
     * 
     * @return true if the channel is open, false if it is not
     */
    @Override
    public final boolean isOpen()
    {
	return channel.isOpen();
    }
    
    /**
     * Close the connection if it is open
     * 
     * @throws IOException if the underlying connection's close fails
     */
    @Override
    public final void close() throws IOException
    {
	channel.close();
    }

    /**
     * Reads bytes from the connection to fill the given buffer.
     * @return The number of bytes read, which will be the number of bytes
     * required to fill the buffer
     * @throws IOException on timeout or if an underlying connection error
     * occurs
     */
    @Override
    public int read(ByteBuffer buffer) throws IOException
    {
	long endTime = System.currentTimeMillis() + timeoutMillis;
	
	return readUntilEndTime(buffer, endTime);
    }
    
    /**
     * Attempt to fill a byte buffer in a given time
     * @param buffer The buffer to fill
     * @param endTime The deadline, extended whenever data arrives
     * @return The number of bytes read
     * @throws IOException on timeout or end of stream
     */
    public int readUntilEndTime(ByteBuffer buffer, long endTime)
	throws IOException
    {
	// The size is recorded before reading, since the return value is the requested count and not a
	// sum of the partial reads.
	int startRem = buffer.remaining();
	
	// Read until the buffer is full (or a timeout occurs)
	while (buffer.hasRemaining() && System.currentTimeMillis() < endTime)
	{
	    // In non-blocking mode this may return 0 with no data, so the loop busy-polls until data
	    // arrives or the deadline passes.
	    int val = channel.read(buffer);
	    if (val == -1)
	    {
		// A closed peer is reported as an error rather than a short read, because callers expect
		// the buffer to be filled exactly.
		throw new IOException(
		    "Reached end of channel stream while reading, this should not occur");
	    }
	    else if (val > 0)
	    {
		// Reset the end-read timeout
		endTime = System.currentTimeMillis() + timeoutMillis;
	    }
	}
	
	if (buffer.hasRemaining())
	{
	    throw new IOException("Timed out while reading from channel, with "
		+ buffer.remaining() + " bytes still to read");
	}
	
	// On success this always equals the number of bytes read, because the buffer has been filled
	// completely.
	return startRem;
    }

    /**
     * Write the remaining bytes of the buffer to the connection, from the
     * current position in the buffer.
     * @param buffer The bytes to write
     * @return The number of bytes written
     * @throws IOException on timeout or if an underlying connection error
     * occurs
     */
    @Override
    public int write(ByteBuffer buffer) throws IOException
    {
	long endTime = System.currentTimeMillis() + timeoutMillis;
	
	int startRem = buffer.remaining();
	
	// Keep writing until all bytes are written or a timeout is hit
	// We adjust the end-write timeout every time we write data
	while (buffer.hasRemaining() && System.currentTimeMillis() < endTime)
	{
	    // A write of 0 means the socket send buffer is full, and the loop keeps retrying without
	    // sleeping.
	    int val = channel.write(buffer);
	    if (val > 0)
	    {
		// Reset the end-write timeout
		endTime = System.currentTimeMillis() + timeoutMillis;
	    }
	}
	
	if (buffer.hasRemaining())
	{
	    throw new IOException("Timed out while writing to network, with "
		+ buffer.remaining() + " bytes still to write");
	}
	
	// This is reached only when every byte was written, so the result is the whole remaining
	// count.
	return startRem;
    }
    
    /**
     * US-ASCII keeps one byte per character, which lets readStringUntil decode a single byte at a
     * time.
     */
    private static final Charset charset = Charset.forName("US-ASCII");
    private static ByteBuffer bufferFromString(String str)
	throws CharacterCodingException
    {
	// A fresh encoder is made per call because CharsetEncoder instances are stateful and not
	// thread-safe.
	final CharsetEncoder enc = charset.newEncoder();
	ByteBuffer outB = enc.encode(CharBuffer.wrap(str));
	return outB;
    }
    
    public int write(String str) throws IOException, CharacterCodingException
    {
	return write(bufferFromString(str));
    }
    
    public String readStringUntil(
	Transformer<String, Boolean> stringFilter)
	throws IOException
    {
	long endTime = System.currentTimeMillis() + timeoutMillis;
	
	final CharsetDecoder dec = charset.newDecoder();
	
	// One-byte reads ensure nothing past the terminator is consumed from the socket.
	ByteBuffer bB = ByteBuffer.allocate(1);
	
	String last = "";
	
	// Read in bytes one at a time until the filter accepts the string
	while (!stringFilter.transform(last))
	{
	    bB.clear();
	    // The shared endTime is extended inside readUntilEndTime only for that call, so the whole
	    // string must arrive before the first deadline.
	    readUntilEndTime(bB, endTime);
	    bB.flip();
	    // A byte outside ASCII makes the decoder throw CharacterCodingException, which is an
	    // IOException.
	    CharBuffer cur = dec.decode(bB);
	    last += cur.toString();
	}
	
	return last;
    }
    
    public String readStringUntil(final String termination)
	throws IOException
    {
	return readStringUntil(new Transformer<String, Boolean>(){
	    @Override
	    public Boolean transform(String source)
	    {
		// With an empty termination this matches immediately and no bytes are read.
		return source.endsWith(termination);
	    }
	});
    }
}
