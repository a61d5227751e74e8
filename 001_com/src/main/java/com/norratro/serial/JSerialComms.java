package com.norratro.serial;

import com.fazecast.jSerialComm.SerialPort;
import com.norratro.net.TimeoutException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

import org.tornetro.util.FileUtils;

/**
 * Implementation of {@link SerialComms} which gets connected to a serial port
 * and allows writing and reading, using the jSerialComm library.
 * 
 */
public class JSerialComms implements SerialComms
{

    
    /** 8 data bits */
    public static final int DATABITS_8 = 8;
    
    /** 1 stop bit */
    public static final int STOPBITS_1 = 1;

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
     * @param port Already existing comm port
     * @param openTimeoutMillis Not used by this implementation
     * @param dataRate Data transmission rate in bits per second (baud)
     * @param timeoutMillis Wait time in milliseconds when waiting e.g. on stream
     * @throws IOException If we can't get the port
     */
    public JSerialComms(SerialPort port, int openTimeoutMillis, int dataRate, 
            int timeoutMillis) throws IOException
    {
        // Defaults to 8 data bits, 1 stop bit and no parity, using jSerialComm's parity constant.
        this(port, openTimeoutMillis, dataRate, timeoutMillis, DATABITS_8, STOPBITS_1,
                SerialPort.NO_PARITY);
    }
    
    /**
     * Get the instance configured by the given {@link SerialPort},
     * once only.
     * @param serialPort The serial port {@link SerialPort}
     * @param openTimeoutMillis Not used by this implementation
     * @param dataRate Data transmission rate in bits per second (baud)
     * @param timeoutMillis Wait time in milliseconds when waiting on file reads, etc
     * @param dataBits Number of data bits
     * @param stopBits One of {@link SerialPort#ONE_STOP_BIT} etc
     * @param parity One of {@link SerialPort#NO_PARITY} etc
     * @throws IOException If we can't get the port.
     */
    public JSerialComms(SerialPort serialPort, int openTimeoutMillis, int dataRate, 
            int timeoutMillis, int dataBits, int stopBits, int parity) throws IOException
    {
        this.timeoutMillis = timeoutMillis;
        // Parameters and timeouts are set before the port is opened.
        serialPort.setComPortParameters(dataRate,
                dataBits, stopBits, parity);
        // Semi-blocking reads wait up to timeoutMillis for at least one byte; the same value is
        // passed as the write timeout.
        serialPort.setComPortTimeouts(SerialPort.TIMEOUT_READ_SEMI_BLOCKING,
                timeoutMillis, timeoutMillis);
        boolean success = serialPort.openPort();
        if (!success)
        {
            // The field stays unset when opening fails, so the constructor either completes with
            // an open port or throws.
            throw new IOException("Failed to open serial port " + serialPort);
        }
        this.serialPort = serialPort;
        // Streams are taken once here, so they still point at this port after close().
        this.input = this.serialPort.getInputStream();
        this.output = this.serialPort.getOutputStream();
    }
    
    /**
     * @return Serial ports, putting ones that look like serial (RS-232, UART or "serial")
     * first, then other usable ones, then bluetooth, dial-in and similar ports last.
     */
    public static List<SerialPort> getPortsWithSerialEarlier()
    {
        // Each port lands in exactly one of three lists; a serial-looking name wins even when the
        // description would mark it unusable.
        SerialPort[] commPorts = SerialPort.getCommPorts();
        List<SerialPort> withSerial = new ArrayList<>();
        List<SerialPort> withoutSerial = new ArrayList<>();
        List<SerialPort> noUse = new ArrayList<>();
        for (SerialPort sp : commPorts)
        {
            // Matching is case-insensitive because both names are lowercased first.
            String desc = sp.getDescriptivePortName().toLowerCase();
            String port = sp.getSystemPortName().toLowerCase();
            boolean usable = true;
            if (desc.contains("bluetooth"))
            {
                usable = false;
            }
            if (desc.contains("dial-in"))
            {
                usable = false;
            }
            // Ports whose description contains "datainteract" go in the last group, with bluetooth
            // and dial-in ports.
            if (desc.contains("datainteract"))
            {
                usable = false;
            }
            boolean hasSerial = false;
            if (desc.contains("232"))
            {
                hasSerial = true;
            }
            if (desc.contains("uart"))
            {
                hasSerial = true;
            }
            if (port.contains("serial"))
            {
                hasSerial = true;
            }
            if (hasSerial)
            {
                withSerial.add(sp);
            } else if (usable)
            {
                withoutSerial.add(sp);
            } else
            {
                noUse.add(sp);
            }
            
        }
        // Order inside each group follows the order returned by SerialPort.getCommPorts().
        List<SerialPort> ordered = new ArrayList<>();
        ordered.addAll(withSerial);
        ordered.addAll(withoutSerial);
        ordered.addAll(noUse);
        return ordered;
    }

    @Override
    public void close()
    {
        lock.lock();
        try
        {
            // Closing twice is harmless: the port is set to null after the first close, and
            // isOpen() then reports false.
            if (serialPort != null)
            {
                this.serialPort.closePort();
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
            // Copies every remaining byte, which advances src to its limit; an empty buffer writes
            // zero bytes.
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
            // The shared buf is used here while the lock is held, since concurrent writes would
            // corrupt it.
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
            // The deadline is moved forward after every byte, so a slow steady stream never times
            // out; only a gap of timeoutMillis with no data fails the read.
            long now = System.currentTimeMillis();
            long intendedEnd = now + timeoutMillis;

            int reading = dst.remaining();
            // This loop polls available() with no sleep, so it keeps a CPU busy while waiting.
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
                // On timeout the bytes already put into dst stay there, and the exception reports
                // how many were still missing.
                throw new TimeoutException("Timed out while reading from serial, with "
                        + dst.remaining() + " byte(s) still to read"
                        + ", started reading at "
                        + now + ", intending to end at "
                        + intendedEnd + " given timeout " + timeoutMillis
                        + ", current time is "
                        + System.currentTimeMillis());
            }
            // Returns the byte count requested at the start, which equals the bytes read because
            // partial reads throw.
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
            // One overall deadline covers the whole line, unlike read(), whose deadline restarts
            // on each byte.
            long end = System.currentTimeMillis() + timeoutMillis;
            while (!all.endsWith(terminate) && System.currentTimeMillis() < end)
            {
                // Each character is read one at a time, and each of those reads has its own
                // timeout.
                all += readStringSingle();
            }
            if (all.endsWith(terminate))
            {
                // Only the one trailing terminator is removed; for example "abc\r\n" with
                // terminator "\n" returns "abc\r".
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
                // Each byte becomes a char on its own, so a multi-byte encoding would not be
                // decoded correctly.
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
            // Elapsed time is checked only between characters, so a count of zero returns ""
            // straight away.
            long end = System.currentTimeMillis() + timeoutMillis;
            for (int i = 0; i < charCount; i++)
            {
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
            // The length is checked before anything is sent, so a bad argument writes nothing to
            // the port.
            if (s.length() != 1)
            {
                throw new IOException("Single byte command must have length 1");
            }
            // writeString and readStringSingle take the same reentrant lock, so the write and its
            // echo stay together with no other thread's traffic between them.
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
            // Whether this matches depends on how FileUtils.readByte maps the byte to an int; for
            // example, a command of 200 only matches if that byte is returned as 200 rather than
            // -56.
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
        // This method does not take the lock, so other threads' calls may interleave between the
        // bytes it reads.
        FileUtils.readBytesAndFlip(buf, this, buf.remaining());
    }
}
