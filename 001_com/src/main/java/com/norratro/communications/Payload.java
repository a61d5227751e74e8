package com.norratro.communications;

import java.nio.ByteBuffer;

/**
 * Payload to be sent or received in a packet
 * This is special in that the context against which the Payload is read is the context within which the Payload exists
 * Don't hold on to references to this
 */
public interface Payload {

    /**
     * Saves the payload to the supplied buffer; assumes endian order is set such as to match where it is going
     * @param out
     */
    void marshal(ByteBuffer out);
 
    /**
     * Type of payload
     * These need to be unique, and have a defined version
     * Convention is that the enumeration constants are used to indicate type
     * Return a different enumeration constant for each payload type
     * @return
     */
    public int type();
    
    /**
     * Version of this payload, giving ability to decode at the other end
     * @return
     */
    public int version();
}
