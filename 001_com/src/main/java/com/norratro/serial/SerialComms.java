package com.norratro.serial;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;

/**
 * Interface for serial communications to devices.
 * 
 */
public interface SerialComms extends ReadableByteChannel, WritableByteChannel
{

    /**
     * Narrowed from Channel.close() so it throws no checked IOException.
     */
    @Override
    public void close();

    @Override
    public boolean isOpen();

    /**
     * Write the given buffer, provided the write is fully successful
     * @param src The buffer to read from
     * @return The number of bytes written
     * @throws IOException If write is not successful
     */
    @Override
    public int write(ByteBuffer src) throws IOException;

    /**
     * Emit given String value, plus trailing newline.
     * @param s String to send
     * @throws IOException If we time out or fail
     */
    public void writeStringAndNewline(String s) throws IOException;

    /**
     * Emit given String value, plus trailing carriage return.
     * @param s String to send
     * @throws IOException If we time out or fail
     */
    public void writeStringAndCR(String s) throws IOException;

    /**
     * Write the given string, without anything appended.
     * @param s The String to write
     * @throws java.io.IOException If we time out etc.
     * @see #writeStringAndNewline(java.lang.String) for a version with a newline appended
     */
    public void writeString(String s) throws IOException;

    /**
     * Write a byte
     * @param one Byte to write
     * @throws IOException If we fail
     */
    public void writeByte(int one) throws IOException;

    /**
     * Read until the {@link ByteBuffer} is full
     * @param dst The buffer to read to
     * @return The number of bytes read
     * @throws IOException If the read buffer does not get as full as required
     */
    @Override
    public int read(ByteBuffer dst) throws IOException;
    
    /**
     * Read a single String with newline termination, assuming the string was terminated
     * by a single newline (0x0A).
     * @return What we read, without the newline appended.
     * @throws IOException If there's an IO problem, or no newline arrives in time
     */
    public String readStringAndNewline() throws IOException;
    
    /**
     * Read a single String with carriage return termination, assuming the string was terminated
     * by a single carriage return (0x0D).
     * @return What we read, without the carriage return appended.
     * @throws IOException If there's an IO problem, or no carriage return arrives in time
     */
    public String readStringAndCR() throws IOException;

    /**
     * Read a single String with given termination.
     * @param terminate The character(s) that terminate any output string
     * @return What we read, without the given terminator.
     * @throws IOException If there's an IO problem, or the terminator is not seen in time
     */
    public String readStringAndTerminator(String terminate) throws IOException;

    /**
     * Safely read a single String with given termination, accumulating characters
     * into the given accumulator.
     * <br>
     * Reads at most one available character per call, and returns null if the
     * accumulator does not yet end with the terminator, so this does not wait
     * for input.
     * @param accumulate Holds parts of the string we've read, without the given terminator
     *          appended to the end.
     * @param terminate The string to terminate on.
     * @return Whole thing if completed, without the termination string, otherwise null
     * @throws IOException If there's an IO problem
     */
    public String accumulateStringAndTerminator(StringBuilder accumulate, String terminate) throws IOException;

    /**
     * Read a string of fixed length
     * @param charCount Length of string to read
     * @return What we read
     * @throws IOException If there's an IO problem
     */
    public String readStringForCount(int charCount) throws IOException;

    /**
     * Read a byte, throwing an exception if we time out
     * @return What we read
     * @throws IOException If there's an IO problem
     */
    public int readByte() throws IOException;

    /**
     * Read a single String, throwing an exception if we time out
     * @return What we read, a one character String
     * @throws IOException If there's an IO problem
     */
    public String readStringSingle() throws IOException;

    /**
     * Send the given single byte command, then verify the echo is
     * identical, then return
     * @param s Command to send
     * @throws IOException If we time out, or the commands don't match.
     */
    public void commandSingle(String s) throws IOException;
    
    /**
     * Send the given one byte command, then verify the echo is
     * identical, then return
     * @param i Command to send
     * @throws IOException If we time out, or the commands don't match.
     */
    public void commandByte(int i) throws IOException;

    /**
     * Read fully, then flip, the {@link java.nio.ByteBuffer}.
     * @param buf Buffer to read into, flipped
     * @throws IOException If there's an IO problem
     */
    public void readFullyAndFlip(ByteBuffer buf) throws IOException;
    
}
