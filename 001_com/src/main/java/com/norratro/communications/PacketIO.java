package com.norratro.communications;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ByteChannel;
import java.nio.channels.ReadableByteChannel;

/**
 * Packet input and output methods
 */
public class PacketIO {
    //Length of a packet header, in bytes
    private static int HEADER_LENGTH = 16;

    //Offset of the length field
    private static int LENGTH_OFFSET = 12;

    // Version-less versions
    private static int HEADER_LENGTH_WITHOUT_VERSION = 12;
    /**
     * Without the version field the header is counter, type and length, so the length field sits 4
     * bytes earlier, at offset 8, and the header is 12 bytes.
     */
    private static int LENGTH_OFFSET_WITHOUT_VERSION = 8;
    
    //Static buffer for reuse - preferably with lots of memory
    private static ByteBuffer buffer = ByteBuffer.allocate(8192);

    /**
     * Generate a Packet in the supplied ByteBuffer, flipped ready to be read.
     * Generally a faster way is to use payloadToChannel, using a ByteChannel that wraps the buffer (or is the buffer)
     * @param buffer buffer to generate packet in
     * @param payload payload to marshal into the buffer
     * @param packetCounter packet counter entry
     */
    public static void payloadToBuffer(ByteBuffer buffer, Payload payload, int packetCounter) {
        //Type byte order as Intel protocol standard, little endian
       buffer.order(ByteOrder.LITTLE_ENDIAN);

       //Clear the buffer ready to receive data
       buffer.clear();

       //Header fields are 32 bit ints
       buffer.putInt(packetCounter); //Packet counter
       buffer.putInt(payload.type()); //Type
       buffer.putInt(payload.version()); //Version
       // A zero placeholder keeps the header at 16 bytes; the real length is patched in by
       // absolute put once the payload size is known.
       buffer.putInt(0); //Place for packet length
       payload.marshal(buffer); //Marshal payload now into buffer (stream)
       // Payload length excludes the header: a payload that marshals 20 bytes leaves position at
       // 36, giving 36 - 16 = 20.
       int payloadLength = buffer.position() - HEADER_LENGTH; //Find the length by looking at where it got up to

       //Write the payload length in the length field
       buffer.putInt(LENGTH_OFFSET, payloadLength);
       
       //Prepare the buffer to be read (write limit, read position=0)
       buffer.flip();
    }

    /**
     * Generate a packet for the supplied payload and counter, and write it to the supplied channel
     * @param payload
     * @param packetCounter
     * @param bbc
     * @throws java.io.IOException
     */
    public static void payloadToChannel(Payload payload, int packetCounter, ByteChannel bbc) throws IOException {
        // Every call shares one static 8192 byte buffer, so concurrent callers would overwrite
        // each other's packets, and a packet longer than the buffer overflows during marshalling.
        payloadToBuffer(buffer, payload, packetCounter);
        // A channel write may accept only part of the buffer, so writing repeats until every byte
        // has gone out.
        while (buffer.hasRemaining()) {
            bbc.write(buffer);
        }
    }

    //
    // Methods to support / use Packet / Payload without version
    //
    
    /**
     * Generate a version-less packet.
     */
    public static void payloadToBufferWithoutVersion(ByteBuffer buffer, Payload payload, int packetCounter) {
      //Type byte order as Intel protocol standard, little endian
     buffer.order(ByteOrder.LITTLE_ENDIAN);

     //Clear the buffer ready to receive data
     buffer.clear();

     //Header fields are 32 bit ints
     buffer.putInt(packetCounter); //Packet counter
     buffer.putInt(payload.type()); //Type
     buffer.putInt(0); //Place for packet length
     payload.marshal(buffer); //Marshal payload now into buffer (stream)
     // Same length rule with the shorter header: a 20 byte payload leaves position at 32, giving
     // 32 - 12 = 20.
     int payloadLength = buffer.position() - HEADER_LENGTH_WITHOUT_VERSION; //Find the length by looking at where it got up to

     //Write the payload length in the length field
     buffer.putInt(LENGTH_OFFSET_WITHOUT_VERSION, payloadLength);
     
     //Prepare the buffer to be read (write limit, read position=0)
     buffer.flip();      
    }
    
    /**
     * Generate a version-less packet and write it to the supplied channel
     */
    public static void payloadToChannelWithoutVersion(Payload payload, int packetCounter, ByteChannel bbc) throws IOException {
        // Shares the same static buffer as payloadToChannel, so the two must not run at the same
        // time.
        payloadToBufferWithoutVersion(buffer, payload, packetCounter);
        // Repeat until the whole packet is written, since one write may be partial.
        while (buffer.hasRemaining()) {
            bbc.write(buffer);
        }
    }
    
    /**
     * Read in the next packet from the supplied ReadableByteChannel.
     * Throw an IOException if we fail
     * @param in
     * @return
     * @throws IOException
     */
    public static Packet channelToBuffer(ReadableByteChannel in) throws IOException {
        //Allocate a temporary buffer for reading packets.
        //TODO Could make this a static buffer for reuse if sure all packets smaller than buffer size
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        buffer.clear();

        //Intel byte order
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        //Read whole header
        buffer.limit(HEADER_LENGTH);
        // Tracks whether any header byte arrived, so end of stream before the first byte can be
        // reported as a clean stop between packets.
        boolean readStarted = false;
        while (buffer.hasRemaining()) {
            // A non-blocking channel may return 0, in which case the loop just tries again.
            int read = in.read(buffer);
            if (read == -1)
                throw new IOException("Incomplete data - cannot load." + (readStarted ? "" : " Note that data consisted of a whole number of packets"));
            if (read != 0)
                readStarted = true;
        }

        //Read the length of the payload, and the rest of the payload
        int payloadLength = buffer.getInt(LENGTH_OFFSET);
        // The length comes off the wire, so it is bounded both ways: negative or larger than the
        // 4080 bytes left after the header is rejected before it is used as a limit.
        if (payloadLength < 0 || payloadLength > buffer.capacity() - HEADER_LENGTH)
            throw new IOException("Invalid payload length " + payloadLength + " - cannot load.");
        // Raising the limit to exactly header plus payload stops reading at this packet's end,
        // leaving any following packet in the channel.
        buffer.limit(HEADER_LENGTH + payloadLength);
        while (buffer.hasRemaining()) {
            if (in.read(buffer) == -1)
                throw new IOException("Incomplete data - cannot load.");
        }

        //Flip ready to read out
        buffer.flip();
        
        //Success!
        return Packet.from(buffer);
    }
    
    
    /**
     * Read in the next version-less packet from the supplied ReadableByteChannel.
     * Throw an IOException if we fail
     * @param in
     * @return
     * @throws IOException
     */
    public static Packet channelToBufferWithoutVersion(ReadableByteChannel in) throws IOException {
        //Allocate a temporary buffer for reading packets.
        //TODO Could make this a static buffer for reuse if sure all packets smaller than buffer size
        ByteBuffer buffer = ByteBuffer.allocate(4096);
        // Each call allocates its own 4096 byte buffer, so reads do not share state with the
        // static write buffer.
        buffer.clear();

        //Intel byte order
        buffer.order(ByteOrder.LITTLE_ENDIAN);

        //Read whole header
        buffer.limit(HEADER_LENGTH_WITHOUT_VERSION);
        // Unlike channelToBuffer, end of stream here always gives the same message, whether or not
        // any byte had arrived.
        while (buffer.hasRemaining()) {
            if (in.read(buffer) == -1)
                throw new IOException("Incomplete data - cannot load.");
        }

        //Read the length of the payload, and the rest of the payload
        int payloadLength = buffer.getInt(LENGTH_OFFSET_WITHOUT_VERSION);
        // At most 4096 - 12 = 4084 payload bytes fit; any other negative or larger length is
        // refused.
        if (payloadLength < 0 || payloadLength > buffer.capacity() - HEADER_LENGTH_WITHOUT_VERSION)
            throw new IOException("Invalid payload length " + payloadLength + " - cannot load.");
        // The limit stops the read at this packet's last byte.
        buffer.limit(HEADER_LENGTH_WITHOUT_VERSION + payloadLength);
        while (buffer.hasRemaining()) {
            if (in.read(buffer) == -1)
                throw new IOException("Incomplete data - cannot load.");
        }

        //Flip ready to read out
        buffer.flip();
        
        //Success!
        return Packet.fromWithoutVersion(buffer);
    }
}
