/*
 * Serializes KeithleyReadings to and from a binary stream tagged with a named, versioned format
 * ID. converter() passes that ID, the target class and a delegate to StreamIOUtil. The delegate
 * writes an int count followed by three doubles per reading (time, A, B). On read, it rejects any
 * other format ID before decoding anything.
 */
package com.norratro.pcr.driver.real32.keithley;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tornetro.io.DataFormatID;
import org.tornetro.io.DataInputStreamAndFormatID;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.StreamIODelegate;
import org.tornetro.io.rw.StreamIOUtil;

/**
 * Loading/saving of only the readings from the data file
 *
 */
public class KeithleyReadingsIO {
  
  private static final String FORMAT_NAME = "KeithleyReadingsBinary";
  
  private static final int FORMAT_MINOR_VERSION = 0;
  
  private static final int FORMAT_MAJOR_VERSION = 1;
  
  /**
   * read accepts only streams whose format ID equals this name and version pair; anything else
   * raises a mismatch IOException.
   */
  private static final DataFormatID DATA_FORMAT_ID =
    new DataFormatID(FORMAT_NAME, FORMAT_MAJOR_VERSION, FORMAT_MINOR_VERSION);
  
  private static StreamIODelegate delegate = new StreamIODelegate() {

    public void write(Object value, DataOutputStream out) throws IOException {
      KeithleyReadings readings = (KeithleyReadings) value;
      // Layout: a 4-byte count, then 24 bytes per reading, so 10 readings take 4 + 240 = 244
      // bytes.
      out.writeInt(readings.contents().size());
      for (KeithleyReading reading : readings.contents().get()) {
        out.writeDouble(reading.time());
        out.writeDouble(reading.peltierAReading());
        out.writeDouble(reading.peltierBReading());
      }
    }

    public void read(Object value, DataInputStreamAndFormatID in) throws IOException {
      KeithleyReadings readings = (KeithleyReadings) value;
      if (DATA_FORMAT_ID.equals(in.getFormatID())) {
        DataInputStream stream = in.getStream();
        int count = stream.readInt();
        // Readings are collected into a separate list and swapped into the bean only after all are
        // decoded, so a stream that ends early throws before the existing contents change.
        List<KeithleyReading> loadReadings = new ArrayList<KeithleyReading>(count);
        for (int i = 0; i < count; i++) {
          double time = stream.readDouble();
          double peltierA = stream.readDouble();
          double peltierB = stream.readDouble();
          loadReadings.add(new KeithleyReading(time, peltierA, peltierB));
        }
        // Finished loading, replace the readings list
        readings.contents().replace(loadReadings);
      } else {
        throw new IOException(DataFormatID.mismatchMessage(DATA_FORMAT_ID, in.getFormatID()));
      }
    }

    // Returns a new KeithleyReadings for the reader to fill.
    public Object future() {
      return new KeithleyReadings();
    }

  };
  
  /**
   * @return ReaderWriter for keithley readings
   */
  public static ReaderWriter converter() {
    return StreamIOUtil.createSimpleIO(DATA_FORMAT_ID, KeithleyReadings.class, delegate);
  }

}
