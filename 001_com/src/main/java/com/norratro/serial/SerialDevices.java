package com.norratro.serial;

import com.fazecast.jSerialComm.SerialPort;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Enumeration;

import org.tornetro.util.GeneralUtils;

/**
 * Method for finding a connection to a serial device
 * 
 */
public class SerialDevices
{
    
    /** Wait time for found serial port */
    private static final int TIME_OUT = 2000;
    
    /** Serial port data rate */
    private static final int DATA_RATE = 9600;
    

    
    /**
     * Connect to a serial device which returns the given identity
     * in response to the query "q", using the default timeout
     * @param identity The identity to return with optional trailing spaces or newlines.
     * @return Connection if found, null otherwise
     */
    public static final SerialComms findJSerial(String identity)
    {
        // Uses the jSerialComm backend; find() uses RXTX.
        return findJSerial(identity, TIME_OUT);
    }
    
    /**
     * Connect to a serial device which returns the given identity
     * in response to the query "q"
     * @param identity The identity to return with optional trailing spaces or newlines.
     * @param timeoutMillis The timeout for reading from the serial port
     * @return Connection if found, null otherwise
     */
    public static final SerialComms findJSerial(String identity, int timeoutMillis)
    {
        System.out.println("Searching for '" + identity + "'");
        // Serial-looking ports are tried first, so a matching device is found sooner.
        for (SerialPort sp : JSerialComms.getPortsWithSerialEarlier())
        {
            System.out.print("Found serial port "
                    + sp.getDescriptivePortName() + ": ");

            SerialComms s = null;
            try
            {
                // timeoutMillis is used both as the unused open timeout and as the read timeout.
                s = new JSerialComms(sp, timeoutMillis, DATA_RATE, timeoutMillis);
                // The settle delay is always TIME_OUT, whatever timeoutMillis is passed.
                GeneralUtils.sleepUpTo(TIME_OUT);
                s.writeStringAndCR("q");
                String id = s.readStringAndNewline().trim()
                        .replace("\n", "").replace("\r", "");
                // Comparison is exact after trimming and removing CR and LF, so identity must not
                // include those.
                if (identity.equals(id))
                {
                    System.out.println("Found instrument.");
                    // The matching port is returned still open, and the caller must close it;
                    // every other port tried is closed.
                    return s;
                } else
                {
                    System.out.println("Received incorrect identity '"
                            + id + "'");
                    s.close();
                }
            } catch (IOException ex)
            {
                System.out.println("No response from port.");
                if (s != null)
                {
                    s.close();
                }
            }  
        }
        return null;
    }
    
    /**
     * Connect to a serial device which returns the given identity
     * in response to the query "q", using the default timeout
     * @param identity The identity to return with optional trailing spaces or newlines.
     * @return Connection if found, null otherwise
     */
    public static final SerialComms find(String identity)
    {
        return find(identity, TIME_OUT);
    }
    
    /**
     * Connect to a serial device which returns the given identity
     * in response to the query "q"
     * @param identity The identity to return with optional trailing spaces or newlines.
     * @param timeoutMillis The timeout for reading from the serial port
     * @return Connection if found, null otherwise
     */
    public static final SerialComms find(String identity, int timeoutMillis)
    {
        Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();

        System.out.println("Searching for '" + identity + "'");
        while (portEnum.hasMoreElements())
        {
            CommPortIdentifier currPortId = portEnum.nextElement();
            // Only serial ports are opened; parallel and other port types are skipped.
            if (currPortId.getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
                System.out.print("Found serial port "
                        + currPortId.getName() + ": ");

                SerialComms s = null;
                try
                {
                    // Here openTimeoutMillis is used by RXTX; 0 would make the open wait forever.
                    s = new RXTXSerialComms(currPortId, timeoutMillis, DATA_RATE, timeoutMillis);
                    GeneralUtils.sleepUpTo(TIME_OUT);
                    s.writeStringAndCR("q");
                    String id = s.readStringAndNewline().trim()
                            .replace("\n", "").replace("\r", "");
                    if (identity.equals(id))
                    {
                        System.out.println("Found instrument.");
                        return s;
                    } else
                    {
                        System.out.println("Received incorrect identity '"
                                + id + "'");
                        s.close();
                    }
                } catch (IOException ex)
                {
                    System.out.println("No response from port.");
                    if (s != null)
                    {
                        s.close();
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Find a connection to a serial port, by writing the given request, then
     * checking that the given response is seen.
     * @param request Command to send
     * @param expectedResponse Expected response to the command
     * @param timeoutMillis The timeout to wait for the connection, and for the response
     * @param baudRate Data transmission rate in bits per second (baud)
     * @param dataBits The number of data bits
     * @param parity One of {@link gnu.io.SerialPort#PARITY_NONE} etc
     * @param stopBits One of {@link gnu.io.SerialPort#STOPBITS_1} etc
     * @return The valid {@link SerialComms}, or null for failure
     */
    public static final SerialComms find(ByteBuffer request, ByteBuffer expectedResponse, 
            int timeoutMillis, int baudRate, int dataBits, int parity, int stopBits)
    {
        Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();

        while (portEnum.hasMoreElements())
        {
            CommPortIdentifier currPortId = portEnum.nextElement();
            if (currPortId.getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
                System.out.print("Found serial port "
                        + currPortId.getName() + ": ");

                SerialComms s = null;
                try
                {
                    s = new RXTXSerialComms(currPortId, timeoutMillis, baudRate, timeoutMillis,
                            dataBits, stopBits, parity);
                    // This overload waits 1000 ms, unlike TIME_OUT elsewhere.
                    GeneralUtils.sleepUpTo(1000);
                    // Send the request first
                    s.write(request);
                    // The request is written in full and then rewound, so the same buffer can be
                    // sent to the next port.
                    request.rewind();
                    // Now read
                    ByteBuffer actualResponse = ByteBuffer.allocate(expectedResponse.remaining());
                    s.readFullyAndFlip(actualResponse);
                    // ByteBuffer.compareTo compares only the remaining bytes, so expectedResponse
                    // must be positioned at the data to match.
                    int compare = actualResponse.compareTo(expectedResponse);
                    if (compare == 0)
                    {
                        System.out.println("Found instrument.");
                        return s;                      
                    } else
                    {
                        System.out.println("Received incorrect identity.");
                        s.close();
                    }
                    
                } catch (IOException ex)
                {
                    System.out.println("No response from port.");
                    if (s != null)
                    {
                        s.close();
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Find a connection to a serial port, by writing the given request, then
     * checking that the given response is seen, at 9600 baud with 8 data bits,
     * no parity and 1 stop bit.
     * @param request Command to send
     * @param expectedResponse Expected response to the command
     * @param timeoutMillis The timeout to wait for the connection, and for the response
     * @return The valid {@link SerialComms}, or null for failure
     */
    public static final SerialComms find(ByteBuffer request, ByteBuffer expectedResponse, 
            int timeoutMillis)
    {
        // The literals 8, 0 and 1 are data bits, parity and stop bits in this method's argument
        // order.
        return find(request, expectedResponse, timeoutMillis, DATA_RATE, 8, 0, 1);
    }
    
    /**
     * Find a connection to a serial port, by writing the given request string, then
     * checking that the given response line is seen.
     * @param request Command to send
     * @param expectedResponse Expected response line, without the trailing newline
     * @param timeoutMillis The timeout to wait for the connection, and for the response
     * @param baudRate Data transmission rate in bits per second (baud)
     * @param dataBits The number of data bits
     * @param parity One of {@link gnu.io.SerialPort#PARITY_NONE} etc
     * @param stopBits One of {@link gnu.io.SerialPort#STOPBITS_1} etc
     * @return The valid {@link SerialComms}, or null for failure
     */
    public static final SerialComms find(String request, String expectedResponse, 
            int timeoutMillis, int baudRate, int dataBits, int parity, int stopBits)
    {
        Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();

        while (portEnum.hasMoreElements())
        {
            CommPortIdentifier currPortId = portEnum.nextElement();
            // Unlike the other finders, this prints every port before checking its type.
            System.out.print("Found serial port "
                    + currPortId.getName() + ": ");
            if (currPortId.getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
                SerialComms s = null;
                try
                {
                    s = new RXTXSerialComms(currPortId, timeoutMillis, baudRate, timeoutMillis,
                            dataBits, stopBits, parity);
                    GeneralUtils.sleepUpTo(TIME_OUT);
                    // The request is sent exactly as given, with no terminator appended.
                    s.writeString(request);
                    // Only the trailing newline is removed, so any CR before it must be part of
                    // expectedResponse.
                    String response = s.readStringAndNewline();
                    if (expectedResponse.equals(response))
                    {
                        System.out.println("Found " + response.trim());
                        return s;
                    } else
                    {
                        System.out.println("Received incorrect identity: " + response);
                        s.close();
                    }
                } catch (IOException ex)
                {
                    System.out.println("No response from port.");
                    if (s != null)
                    {
                        s.close();
                    }
                }
            }
        }
        
        return null;
    }
    
    /**
     * Find a connection to a serial port, by writing the given request string, then
     * checking that the given response line is seen, at 9600 baud with 8 data bits,
     * no parity and 1 stop bit.
     * @param request Command to send
     * @param expectedResponse Expected response line, without the trailing newline
     * @param timeoutMillis The timeout to wait for the connection, and for the response
     * @return The valid {@link SerialComms}, or null for failure
     */
    public static final SerialComms find(String request, String expectedResponse, 
            int timeoutMillis)
    {
        return find(request, expectedResponse, timeoutMillis, DATA_RATE, 8, 0, 1);
    }
    
    /**
     * Connect to the first available serial port, at 9600 baud with 1 stop bit,
     * no parity and 8 data bits.
     * @param timeoutMillis Wait time in milliseconds when attempting to open the port.
     * @return The connection, or null if none open
     */
    public static final SerialComms openFirstAvailableSerial(int timeoutMillis)
    {
        // Argument order here is data bits, stop bits, parity, which differs from find().
        return openFirstAvailableSerial(timeoutMillis, DATA_RATE, 8, 1, 0);
    }
    
    /**
     * Connect to the first available serial port, with given serial settings
     * @param timeoutMillis Wait time in milliseconds when attempting to open the port.
     * @param dataRate Data transmission rate in bits per second (baud)
     * @param dataBits One of {@link gnu.io.SerialPort#DATABITS_5} etc
     * @param stopBits One of {@link gnu.io.SerialPort#STOPBITS_1} etc
     * @param parity One of {@link gnu.io.SerialPort#PARITY_NONE} etc
     * @return The connection, or null if none open
     */
    public static final SerialComms openFirstAvailableSerial(int timeoutMillis, int dataRate, int dataBits, 
            int stopBits, int parity)
    {
        Enumeration<CommPortIdentifier> portEnum = CommPortIdentifier.getPortIdentifiers();

        while (portEnum.hasMoreElements())
        {
            CommPortIdentifier currPortId = portEnum.nextElement();
            System.out.println("Found a port " + currPortId.getName() + ", "
                    + currPortId.getPortType());
            if (currPortId.getPortType() == CommPortIdentifier.PORT_SERIAL)
            {
                try
                {
                    // Returns the first serial port that opens, with no check of what device is
                    // attached.
                    SerialComms s = new RXTXSerialComms(currPortId, timeoutMillis, dataRate, timeoutMillis,
                            dataBits, stopBits, parity);
                    return s;
                } catch (IOException ex)
                {
                    System.out.println("Can't connect to " + currPortId.getName()
                            + ":" + ex.getMessage());
                }
            }
        }
        
        return null;
    }

}
