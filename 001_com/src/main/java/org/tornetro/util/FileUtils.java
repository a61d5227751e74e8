package org.tornetro.util;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * File and channel helpers
 */
public class FileUtils
{
	/** Characters not allowed in file names on common file systems */
	private static final String UNALLOWED_CHARACTERS = "[\\\\/:*?\"<>|\\p{Cntrl}]";

	private FileUtils()
	{
	}

	/**
	 * @param name file name
	 * @return name with each character not allowed in file names replaced by '_'
	 */
	public static String sanitiseFileName(String name)
	{
		// A null name stays null.
		if (name == null) return null;
		// Each disallowed character becomes one '_', so the length is kept; "a/b:c" becomes
		// "a_b_c".
		return name.replaceAll(UNALLOWED_CHARACTERS, "_");
	}

	/**
	 * @return the user's home directory
	 */
	public static File homeDir()
	{
		return new File(System.getProperty("user.home"));
	}

	/**
	 * Make a directory, with its parents, under the user's home directory
	 * 
	 * @param path path relative to the home directory
	 * @return the directory
	 * @throws IOException if the directory cannot be made
	 */
	public static File makeHomeDir(String path) throws IOException
	{
		File dir = new File(homeDir(), path);
		makeDirs(dir);
		return dir;
	}

	/**
	 * Make a directory, with its parents, if it does not exist
	 * 
	 * @param dir directory
	 * @throws IOException if the directory cannot be made
	 */
	public static void makeDirs(File dir) throws IOException
	{
		// An existing directory is accepted. A path that exists as a file makes mkdirs fail, and
		// this throws.
		if (!dir.isDirectory() && !dir.mkdirs())
		{
			throw new IOException("Cannot make directory " + dir);
		}
	}

	/**
	 * @param from file to copy
	 * @param to file to copy to, replaced if it exists
	 * @throws IOException if the copy fails
	 */
	public static void copyFile(File from, File to) throws IOException
	{
		// Without REPLACE_EXISTING, Files.copy would throw if the target exists.
		Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	/**
	 * Write a stream to a new temporary file, deleted on exit, and close the stream
	 * 
	 * @param in stream
	 * @return temporary file
	 * @throws IOException if writing fails
	 */
	public static File streamToTempFile(InputStream in) throws IOException
	{
		// Made in the default temp directory with the suffix ".tmp". It is deleted only when the
		// JVM exits normally.
		File temp = File.createTempFile("tmp", null);
		temp.deleteOnExit();
		// The output is closed by try-with-resources and the input by finally, so both are closed
		// even when copying fails. A failed copy leaves its file until exit.
		try (OutputStream out = new FileOutputStream(temp))
		{
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1)
			{
				out.write(buffer, 0, n);
			}
		}
		finally
		{
			in.close();
		}
		return temp;
	}

	/**
	 * As {@link #streamToTempFile(InputStream)}
	 * 
	 * @param in stream
	 * @return temporary file
	 * @throws IOException if writing fails
	 */
	public static File tempFileFromInputStream(InputStream in) throws IOException
	{
		return streamToTempFile(in);
	}

	/**
	 * @param i int holding an unsigned 32 bit value
	 * @return the unsigned value
	 */
	public static long unsignedIntAsLong(int i)
	{
		// Masks away sign extension: -1 gives 4294967295.
		return i & 0xffffffffL;
	}

	/**
	 * Read from a channel until the buffer is full
	 * 
	 * @param buf buffer to fill from its position to its limit
	 * @param channel channel to read
	 * @throws IOException on error, or EOFException if the channel ends first
	 */
	public static void readFully(ByteBuffer buf, ReadableByteChannel channel) throws IOException
	{
		while (buf.hasRemaining())
		{
			// A read of 0 bytes just loops; only -1 means the channel has ended.
			if (channel.read(buf) < 0)
			{
				throw new EOFException("End of channel before buffer was filled");
			}
		}
	}

	/**
	 * Read count bytes from a channel into the buffer at its position, then flip it
	 * 
	 * @param buf buffer
	 * @param channel channel to read
	 * @param count number of bytes
	 * @throws IOException on error, or EOFException if the channel ends first
	 */
	public static void readBytesAndFlip(ByteBuffer buf, ReadableByteChannel channel, int count)
			throws IOException
	{
		// The limit stops reading at count bytes, and count must fit the buffer's capacity. After
		// the flip, bytes before the old position are part of the content too.
		buf.limit(buf.position() + count);
		readFully(buf, channel);
		buf.flip();
	}

	/**
	 * Read count bytes from a channel into the start of the buffer, which is left
	 * holding just those bytes (position 0, limit count)
	 */
	private static void readFromStart(ByteBuffer buf, ReadableByteChannel channel, int count)
			throws IOException
	{
		// Cleared first, so the buffer holds only the new bytes (position 0, limit count). The
		// capacity must be at least count.
		buf.clear();
		readBytesAndFlip(buf, channel, count);
	}

	/**
	 * Read a 32 bit int in the buffer's byte order. The buffer is left holding its four bytes.
	 * 
	 * @param buf buffer to read through
	 * @param channel channel to read
	 * @return value
	 * @throws IOException on error or end of channel
	 */
	public static int readInt(ByteBuffer buf, ReadableByteChannel channel) throws IOException
	{
		readFromStart(buf, channel, 4);
		// Absolute get, so the position stays at 0 and the four bytes stay readable.
		return buf.getInt(0);
	}

	/**
	 * Read an unsigned 32 bit int in the buffer's byte order. The buffer is left holding its four bytes.
	 * 
	 * @param buf buffer to read through
	 * @param channel channel to read
	 * @return value
	 * @throws IOException on error or end of channel
	 */
	public static long readUnsignedIntAsLong(ByteBuffer buf, ReadableByteChannel channel)
			throws IOException
	{
		// The bytes ff ff ff ff give -1 from readInt and 4294967295 here.
		return unsignedIntAsLong(readInt(buf, channel));
	}

	/**
	 * @param buf buffer to read through
	 * @param channel channel to read
	 * @return next byte, as an unsigned value 0 to 255
	 * @throws IOException on error or end of channel
	 */
	public static int readByte(ByteBuffer buf, ReadableByteChannel channel) throws IOException
	{
		readFromStart(buf, channel, 1);
		// Masked to 0..255; byte -1 gives 255.
		return buf.get(0) & 0xff;
	}

	/**
	 * @param buf buffer to read through
	 * @param channel channel to read
	 * @param count number of bytes
	 * @return the bytes as ASCII text
	 * @throws IOException on error or end of channel
	 */
	public static String readString(ByteBuffer buf, ReadableByteChannel channel, int count)
			throws IOException
	{
		readFromStart(buf, channel, count);
		byte[] bytes = new byte[count];
		buf.get(bytes);
		// Bytes above 127 decode to the replacement character.
		return new String(bytes, StandardCharsets.US_ASCII);
	}

	/**
	 * @param buf buffer to write through
	 * @param channel channel to write
	 * @param one byte to write (low 8 bits)
	 * @throws IOException on error
	 */
	public static void writeByte(ByteBuffer buf, WritableByteChannel channel, int one) throws IOException
	{
		buf.clear();
		// Only the low 8 bits are kept; 0x141 writes 0x41.
		buf.put((byte) one);
		writeFully(buf, channel);
	}

	/**
	 * @param buf buffer to write through
	 * @param channel channel to write
	 * @param s text to write as ASCII
	 * @throws IOException on error
	 */
	public static void writeString(ByteBuffer buf, WritableByteChannel channel, String s) throws IOException
	{
		buf.clear();
		// Characters outside ASCII become '?'. A string longer than the buffer's capacity throws
		// BufferOverflowException.
		buf.put(s.getBytes(StandardCharsets.US_ASCII));
		writeFully(buf, channel);
	}

	private static void writeFully(ByteBuffer buf, WritableByteChannel channel) throws IOException
	{
		// The flip makes the bytes just put readable. The loop is needed because write may take
		// only part of them.
		buf.flip();
		while (buf.hasRemaining())
		{
			channel.write(buf);
		}
	}
}
