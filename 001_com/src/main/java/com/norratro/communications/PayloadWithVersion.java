package com.norratro.communications;

import java.nio.ByteBuffer;

/**
 * A helper class to wrap a Payload with a version for marshalling and transmission
 * Allows standard definition of a payload / type without knowing version, then
 * use this class to supply version, eg using a constant
 */
public class PayloadWithVersion implements Payload {
    /**
     * Marshalling and type are delegated to the wrapped payload; only the version is replaced.
     */
    private final Payload payload;
    private final int version;

    /**
     * The version given here is what goes in the packet header, whatever the wrapped payload's own
     * version() returns.
     */
    public PayloadWithVersion(Payload payload, int version) {
        this.payload = payload;
        this.version = version;
    }

    @Override
    public void marshal(ByteBuffer buffer) {
        payload.marshal(buffer);
    }

    @Override
    public int type() {
        return payload.type();
    }

    @Override
    public int version() {
       return version;
    }
}
