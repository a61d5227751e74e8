package com.norratro.keithley;

import com.norratro.net.TimeoutChannel;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * Interface to a Keithley DVM over TCP/IP
 */
public class KeithleyTCPIPComms implements KeithleyCommsProtocol {
    private final TimeoutChannel channel;
    
    /**
     * Construct by connection to IP address with timeout
     * @param address
     * @param timeout 
     */
    public KeithleyTCPIPComms(InetSocketAddress address, long timeout) throws IOException {
        channel = new TimeoutChannel(address, timeout);
    }
    
    /**
     * Send a command
     * 
     * @param commandString
     * @throws java.io.IOException
     */
    @Override
    public void command(String commandString) throws IOException {
        // TCP/IP commands use newline as terminator, unlike the serial link's carriage return.
        channel.write(commandString + "\n");
    }

    /**
     * Read a response
     *
     * @return @throws IOException
     */
    @Override
    public String response() throws IOException {
        String response = channel.readStringUntil("\n");
        // Drops the final character, assumed to be the newline terminator; an empty response would
        // throw here.
        return response.substring(0, response.length() - 1);
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}
