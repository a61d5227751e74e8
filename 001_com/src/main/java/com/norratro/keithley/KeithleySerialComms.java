package com.norratro.keithley;

import com.norratro.serial.RXTXSerialComms;
import com.norratro.serial.SerialComms;

import gnu.io.CommPortIdentifier;

import java.io.IOException;
import java.util.Enumeration;

/**
 * Serial communications to a Keithley DVM
 */
public class KeithleySerialComms implements KeithleyCommsProtocol {
    /**
     * The *IDN? reply must start with this exact text for a port to be accepted.
     */
    private static final String KEITHLEY_MFR = "KEITHLEY INSTRUMENTS INC.";
    private static final int TIME_OUT = 2000;
    private static final int DATA_RATE = 9600;
    private final SerialComms comms;

    /**
     * Find Keithley serial comms among those available
     * @param idS
     * @param timeout
     * @param dataRate
     * @return the comms, or null if none found
     */
    private static final SerialComms findKeithleyComms(String idS, int timeout, int dataRate) {
        //Loop over possibilities looking for Keithley
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        while (portList.hasMoreElements()) {
            //Test port
            CommPortIdentifier id = (CommPortIdentifier) portList.nextElement();
            // Non-serial ports are skipped without being opened.
            if (id.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                //This is a serial port
                System.out.println("Found serial port: " + id.getName());

                //Try to connect
                SerialComms comms = null;
                try {
                    // The timeout is passed twice, once per timeout parameter of RXTXSerialComms.
                    comms = new RXTXSerialComms(id, timeout, dataRate, timeout);

                    //Give the port time to settle
                    try {Thread.sleep(500);} catch (InterruptedException ex){}

                    //Write IDN and read response
                    comms.writeStringAndCR("*IDN?");
                    // Each candidate port is probed with *IDN?; the first whose reply matches both
                    // manufacturer and idS is returned, and later ports are never tried.
                    String response = comms.readStringAndCR();

                    //Test it
                    if (response.startsWith(KEITHLEY_MFR) && response.contains(idS)) return comms;
                    else System.out.println("Incorrect Identity from " + id.getName() + ", '" + response + "'");
                } catch (IOException ex) {
                    // Connection failures are only logged so the search moves on to the next port.
                    System.out.println("Can't connect to " + id.getName() + ":" + ex.getMessage());
                }
                // A port that was opened but not accepted is released before trying the next one.
                if (comms != null) comms.close();
            }
        }
        return null;
    }
    
    /**
     * Connect using a given data rate
     * @param idS
     * @param timeout
     * @param dataRate
     * @throws IOException
     */
    public KeithleySerialComms(String idS, int timeout, int dataRate) throws IOException {
        comms = findKeithleyComms(idS, timeout, dataRate);
        // Converts the null search result into an exception so comms is never null after
        // construction.
        if (comms == null) throw new IOException("Cannot find any serial-connected Keithley with id '" + idS + "'");
    }
    
    /**
     * Construct based on Keithley identifier in *IDN
     * @param idS
     * @throws IOException 
     */
    public KeithleySerialComms(String idS) throws IOException {
        this(idS, TIME_OUT, DATA_RATE);
    }
    
    /**
     * Construct based on Keithley identifier in *IDN
     * @param idS
     * @throws IOException 
     */
    public KeithleySerialComms(String idS, int timeout) throws IOException {
        this(idS, timeout, DATA_RATE);
    }
    
    /**
     * Send a command
     * @param commandString 
     */
    @Override
    public void command(String commandString) throws IOException {
        // Commands are terminated with a carriage return on the serial link.
        comms.writeString(commandString + "\r");
    }
    
    /**
     * Read a response
     * @return
     * @throws IOException 
     */
    @Override
    public String response() throws IOException {
        // Responses end with a carriage return, matching the command terminator.
        return comms.readStringAndTerminator("\r");
    }

    @Override
    public void close() throws IOException {
        comms.close();
    }
}
