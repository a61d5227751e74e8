package com.norratro.keithley;

import java.io.IOException;

/**
 * Commands to allow communication with a Keithley DVM over some communications
 * protocol
 */
public interface KeithleyCommsProtocol {

    /**
     * Releases the underlying connection; the object is unusable afterwards.
     */
    public void close() throws IOException;

    /**
     * Send a command
     *
     * @param commandString
     */
    public void command(String commandString) throws java.io.IOException;

    /**
     * Read a response
     *
     * @return @throws IOException
     */
    public String response() throws IOException;
    
    
}
