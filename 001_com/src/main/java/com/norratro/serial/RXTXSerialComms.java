package com.norratro.serial;

import com.norratro.net.TimeoutException;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.locks.ReentrantLock;

import org.tornetro.util.FileUtils;

/**
 * Implementation of {@link SerialComms} which gets connected to a serial port
 * using the RXTX library.
 * 
 */
public class RXTXSerialComms implements SerialComms
{  
    /** Port connection */
    private SerialPort serialPort;
    
    /** Input stream */
    private final InputStream input;
    
    /** Output stream */
    private final OutputStream output;
    
    /** Time to wait for read buffer to fill */
    private final int timeoutMillis;

    /** Buffer for transformations */
    private final ByteBuffer buf = ByteBuffer.allocate(10*1024);
    
    /** Lock for internal consistency */
    private final ReentrantLock lock = new ReentrantLock(true);
    
    /**
     * Get the instance configured by the given identifier, once only
     * @param channelId Already existing comm port identifier
     * @param openTimeoutMillis Wait time in milliseconds when attempting to open the port.
     *        Zero means wait forever.
     * @param dataRate Data transmission rate in bits per second (baud)
     * @param timeoutMillis Wait time in milliseconds when waiting on file reads, etc
     * @throws IOException If we can't get the port
     */
    public RXTXSerialComms(CommPortIdentifier channelId, int openTimeoutMillis, int dataRate, 
            int timeoutMillis) throws IOException
    {
        // Defaults to 8 data bits, 1 stop bit and no parity, using RXTX's constants.
        this(channelId, openTimeoutMillis, dataRate, timeoutMillis, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, 
                SerialPort.PARITY_NONE);
    }
    
    /**
     * Get the instance configured by the given identifier, once only.
     * @param channelId Already existing comm port identifier
     * @param openTimeoutMillis Wait time in milliseconds when attempting to open the port.
     *        Zero means wait forever.
     * @param dataRate Data transmission rate in bits per second (baud)
     * @param timeoutMillis Wait time in milliseconds when waiting on file reads, etc
     * @param dataBits One of {@link SerialPort#DATABITS_5} etc
     * @param stopBits One of {@link SerialPort#STOPBITS_1} etc
     * @param parity One of {@link SerialPort#PARITY_NONE} etc
     * @throws IOException If we can't get the port.
     */
    public RXTXSerialComms(CommPortIdentifier channelId, int openTimeoutMillis, int dataRate, 
            int timeoutMillis, int dataBits, int stopBits, int parity) throws IOException
    {
        this.timeoutMillis = timeoutMillis;
        try
        {
            // The class name is given to RXTX as the owner name when the port is opened.
            CommPort commPort = channelId.open(getClass().getName(),
                openTimeoutMillis);
            // The cast assumes the identifier is for a serial port; SerialDevices checks
            // PORT_SERIAL before calling this.
            SerialPort newSerialPort = (SerialPort) commPort;
            this.serialPort = newSerialPort;
        } catch (PortInUseException ex)
        {
            // PortInUseException is wrapped in IOException so callers handle every failure the
            // same way.
            throw new IOException(ex);
        }
        try{
            serialPort.setSerialPortParams(dataRate, dataBits,
                stopBits, parity);
        } catch (UnsupportedCommOperationException ex)
        {
            // If the parameters are rejected, the port already opened above is closed before
            // this exception is thrown.
            serialPort.close();
            throw new IOException(ex);
        }
        this.input = this.serialPort.getInputStream();
        this.output = this.serialPort.getOutputStream();
    }

    @Override
    public void close()
    {
        lock.lock();
        try
        {
            if (serialPort != null)
            {
                // The field is cleared after closing, so a second close does nothing and isOpen()
                // returns false.
                this.serialPort.close();
                this.serialPort = null;
            }
        } finally
        {
            lock.unlock();
        }
    }

    @Override
    public boolean isOpen()
    {
        lock.lock();
        try
        {
            return serialPort != null;
        } finally
        {
            lock.unlock();
        }
    }

    @Override
    public int write(ByteBuffer src) throws IOException
    {
        lock.lock();
        try
        {
            // Every remaining byte is copied, so src ends at its limit.
            byte[] b = new byte[src.remaining()];
            for (int i = 0; i < b.length; i++)
            {
                b[i] = src.get();
            }
            output.write(b);
            return b.length;
        } finally
        {
            lock.unlock();
        }
        
    }

    @Override
    public void writeStringAndNewline(String s) throws IOException
    {
        writeString(s + "\n");
    }

    @Override
    public void writeStringAndCR(String s) throws IOException
    {
        writeString(s + "\r");
    }
    
    @Override
    public void writeString(String s) throws IOException
    {
        lock.lock();
        try
        {
            // The shared buf is used only while the lock is held.
            FileUtils.writeString(buf, this, s);
        } finally
        {
            lock.unlock();
        }
    }    

    @Override
    public void writeByte(int one) throws IOException
    {
        lock.lock();
        try
        {
            FileUtils.writeByte(buf, this, one);
        } finally
        {
            lock.unlock();
        }
    }
    
    @Override
    public int read(ByteBuffer dst) throws IOException
    {
        lock.lock();
        try
        {
            byte[] oneByte = new byte[1];
            long now = System.currentTimeMillis();
            // The deadline is pushed forward after each byte, so only a gap of timeoutMillis with
            // no data causes a timeout.
            long intendedEnd = now + timeoutMillis;

            int reading = dst.remaining();
            // This loop busy-polls available() with no sleep between checks.
            while (dst.hasRemaining() && System.currentTimeMillis() < intendedEnd)
            {
                long availableBytes = input.available();
                if (availableBytes > 0)
                {
                    // Extend timeout as we got characters
                    input.read(oneByte);
                    dst.put(oneByte[0]);
                    intendedEnd = System.currentTimeMillis() + timeoutMillis;
                }
            }
            if (dst.hasRemaining())
            {
                // Bytes already read stay in dst when this is thrown.
                throw new TimeoutException("Timed out while reading from serial, with "
                        + dst.remaining() + " byte(s) still to read"
                        + ", started reading at "
                        + now + ", intending to end at "
                        + intendedEnd + " given timeout " + timeoutMillis
                        + ", current time is "
                        + System.currentTimeMillis());
            }
            // Equals the number of bytes read, since a short read throws instead.
            return reading;
        } finally
        {
            lock.unlock();
        }
    }

    @Override
    public String readStringAndNewline() throws IOException
    {
        return readStringAndTerminator("\n");
    }

    @Override
    public String readStringAndCR() throws IOException
    {
        return readStringAndTerminator("\r");
    }

    @Override
    public String readStringAndTerminator(String terminate) throws IOException
    {
        lock.lock();
        try
        {
            String all = "";
            // One deadline covers the whole string, checked between single-character reads.
            long end = System.currentTimeMillis() + timeoutMillis;
            while (!all.endsWith(terminate) && System.currentTimeMillis() < end)
            {
                all += readStringSingle();
            }
            if (all.endsWith(terminate))
            {
                // Only the trailing terminator is removed; any other control characters are kept.
                return all.substring(0, all.length() - terminate.length());
            } else
            {
                throw new IOException("Read string, but never got terminating string: '" + all + "'");
            }
        } finally
        {
            lock.unlock();
        }
    }

    @Override
    public String accumulateStringAndTerminator(StringBuilder accumulate, String terminate) throws IOException
    {
        byte[] oneByte = new byte[1];

        lock.lock();
        try
        {
            // Extract bytes, hopefully quickly enough to keep up
            // with human typing.
            long availableBytes = input.available();
            if (availableBytes > 0)
            {
                input.read(oneByte);
                // Bytes are widened to char one at a time, which suits single-byte character sets
                // only.
                char addChar = (char)oneByte[0];
                accumulate.append(addChar);
                String all = accumulate.toString();
                if (all.endsWith(terminate))
                {
                    // Got one, so reset for next time
                    accumulate.setLength(0);
                    return all.substring(0, all.length() - terminate.length());
                }
            }
        } catch (TimeoutException ex)
        {
            // A timeout just means no complete string yet
        } finally {
            lock.unlock();
        }
        return null;
    }
    
    @Override
    public String readStringForCount(int charCount) throws IOException
    {
        lock.lock();
        try{
            String all = "";
            long end = System.currentTimeMillis() + timeoutMillis;
            for (int i = 0; i < charCount; i++)
            {
                // The deadline is checked before each character, and a count of zero returns "".
                if (System.currentTimeMillis() >= end)
                {
                    throw new IOException("Expected " + charCount  + " characters, but instead received " + i
                            + " characters.");
                }
                all += readStringSingle();
            }
            return all;
        } finally
        {
            lock.unlock();
        }
    }

    @Override
    public int readByte() throws IOException
    {
        lock.lock();
        try
        {
            return FileUtils.readByte(buf, this);
        } finally
        {
            lock.unlock();
        }
    }
        
    @Override
    public String readStringSingle() throws IOException
    {
        lock.lock();
        try
        {
            return FileUtils.readString(buf, this, 1);
        } finally
        {
            lock.unlock();
        }
    }
    
    @Override
    public void commandSingle(String s) throws IOException
    {
        lock.lock();
        try
        {
            // A bad length is rejected before anything is written.
            if (s.length() != 1)
            {
                throw new IOException("Single byte command must have length 1");
            }
            // The reentrant lock keeps the command and its echo together, with no other caller's
            // traffic between them.
            writeString(s);
            String ret = readStringSingle();
            if (!ret.equals(s))
            {
                throw new IOException("Expected echo of single byte command '"
                        + s + "' but got '" + ret + "'");
            }
        } finally
        {
            lock.unlock();
        }
    }
    
    @Override
    public void commandByte(int i) throws IOException
    {
        lock.lock();
        try
        {
            writeByte(i);
            int retI = readByte();
            // The comparison depends on whether readByte returns bytes as signed or unsigned
            // values.
            if (retI != i)
            {
                throw new IOException("Expected echo of single byte command "
                        + i + " but got " + retI);
            }
        } finally
        {
            lock.unlock();
        }
    }
    
    @Override
    public void readFullyAndFlip(ByteBuffer buf) throws IOException
    {
        // No lock is taken here, so calls from other threads may interleave.
        FileUtils.readBytesAndFlip(buf, this, buf.remaining());
    }
}
