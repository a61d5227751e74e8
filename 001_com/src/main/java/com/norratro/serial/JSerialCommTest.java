/*
 * Probes every port from getPortsWithSerialEarlier, sending "q" plus a carriage return at 9600
 * baud and printing the cleaned newline-terminated reply; a port is closed only when opening,
 * writing or reading throws.
 */
package com.norratro.serial;

import com.fazecast.jSerialComm.SerialPort;

import java.io.IOException;

import org.tornetro.util.GeneralUtils;

/**
 * Test using jSerialComm library
 * 
 */
public class JSerialCommTest
{

    /**
     * Passed as both the open timeout, which JSerialComms ignores, and the read timeout in
     * milliseconds.
     */
    private static final int timeout = 2000;
    private static final int DATA_RATE = 9600;
    
    /**
     * Entry point
     * @param args Ignored
     */
    public static void main(String[] args)
    {
        for (SerialPort sp : JSerialComms.getPortsWithSerialEarlier())
        {
            System.out.println("Found serial port " + sp + ": ");
            System.out.println("\t" + sp.getPortDescription());
            System.out.println("\t" + sp.getSystemPortName());
            // Declared outside the try so the catch can close a port that opened but then failed;
            // it stays null if the constructor throws.
            JSerialComms s = null;
            try
            {
                s = new JSerialComms(sp, timeout, DATA_RATE, timeout);
                GeneralUtils.sleepUpTo(2000);
                s.writeStringAndCR("q");
                // The read drops only the final "\n", so trim and the replaces remove the rest: a
                // reply of "id\r\n" becomes "id".
                String id = s.readStringAndNewline().trim().replace("\n", "").replace("\r", "");
                System.out.println("\tFound " + id);
            } catch (IOException ex)
            {
                System.out.println("\tNo response from port.");
                if (s != null)
                {
                    s.close();
                }
            }  

        }
        
    }
    
}
