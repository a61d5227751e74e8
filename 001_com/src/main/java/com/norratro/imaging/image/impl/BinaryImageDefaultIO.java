/*
 * Connects the image to the generic stream reader-writer under one fixed format ID. Writing wraps
 * the data stream in a channel and saves a section as saveToChannel lays it out. Reading first
 * requires the stream's format ID to equal this one. It then loads a new image from the stream and
 * copies that image's fields into the given object.
 */
package com.norratro.imaging.image.impl;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.channels.Channels;

import org.tornetro.io.DataFormatID;
import org.tornetro.io.DataInputStreamAndFormatID;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.StreamIODelegate;
import org.tornetro.io.rw.StreamIOUtil;

public class BinaryImageDefaultIO {

    private static final String FORMAT_NAME = "BinaryImageDefault";
    private static final int FORMAT_MINOR_VERSION = 0;
    private static final int FORMAT_MAJOR_VERSION = 0;
    private static final DataFormatID DATA_FORMAT_ID =
            new DataFormatID(FORMAT_NAME, FORMAT_MINOR_VERSION, FORMAT_MAJOR_VERSION);
    private static final StreamIODelegate delegate = new StreamIODelegate() {
        @Override
        public void write(Object object, DataOutputStream stream) throws IOException {
            BinaryImageDefault bid = (BinaryImageDefault) object;

            BinaryImageDefault.saveToChannel(Channels.newChannel(stream), bid);
        }

        @Override
        public void read(Object object, DataInputStreamAndFormatID id) throws IOException {
            BinaryImageDefault bid = (BinaryImageDefault) object;

            DataFormatID idRead = id.getFormatID();

            // Check generic compatibility
            if (!DATA_FORMAT_ID.equals(idRead))
            {
                throw new IOException(DataFormatID.mismatchMessage(DATA_FORMAT_ID,
                        idRead));
            }

            bid.copyFrom(BinaryImageDefault.loadFromChannel(Channels.newChannel(id.getStream())));
        }

        @Override
        public Object future() {
            // A 1 by 1 image with no buffer; copyFrom in read replaces all three fields of an
            // object it is given.
            return new BinaryImageDefault(null, 1, 1);
        }
    };

    public static ReaderWriter converter() {
        return StreamIOUtil.createSimpleIO(DATA_FORMAT_ID,
                BinaryImageDefault.class, delegate);
    }
}
