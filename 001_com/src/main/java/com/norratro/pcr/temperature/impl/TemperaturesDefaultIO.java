/*
 * Binary reader and writer for TemperaturesDefault. converter() wraps a stream delegate under
 * format ID 1.1, whose writer puts a point count followed by three doubles per point. Reading also
 * accepts the older 1.0 layout, which has two doubles per point and no setpoint, and rejects any
 * other format ID with an IOException. future() supplies the empty object that read() then fills.
 */
package com.norratro.pcr.temperature.impl;

import com.norratro.pcr.temperature.TemperaturePoint;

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

public class TemperaturesDefaultIO
{
    
    private static final String FORMAT_NAME = "TemperaturesDefaultBinary";
    
    /**
     * Minor version 0 is the layout without setpoints; it is kept only so older files can still be
     * read.
     */
    private static final int FORMAT_MINOR_VERSION_NO_SETPOINT = 0;
    
    private static final int FORMAT_MINOR_VERSION = 1;
    private static final int FORMAT_MAJOR_VERSION = 1;
    
    private static final DataFormatID DATA_FORMAT_ID =
        new DataFormatID(FORMAT_NAME, FORMAT_MAJOR_VERSION, FORMAT_MINOR_VERSION);
    
    private static final DataFormatID DATA_FORMAT_ID_NO_SETPOINT =
        new DataFormatID(FORMAT_NAME, FORMAT_MAJOR_VERSION, FORMAT_MINOR_VERSION_NO_SETPOINT);
    
    /**
     * Writes and reads must agree on field order: time, temperature, then setpoint for each point.
     */
    private static StreamIODelegate delegate = new StreamIODelegate()
    {
        
        @Override
        public void write(Object obj, DataOutputStream stream) throws IOException
        {
            // Write the point count, then time, temperature and setpoint of each point
            TemperaturesDefault td = (TemperaturesDefault) obj;
            stream.writeInt(td.contents().size());
            for (TemperaturePoint p : td.contents().get())
            {
                stream.writeDouble(p.time());
                stream.writeDouble(p.temperature());
                stream.writeDouble(p.setpoint());
            }
        }
        
        @Override
        public void read(Object obj, DataInputStreamAndFormatID idStream) throws IOException
        {
            TemperaturesDefault td = (TemperaturesDefault) obj;
            
            // A 1.1 ID means each point carries a setpoint; a 1.0 ID means it does not; any other
            // ID throws below.
            boolean setpointInFile = DATA_FORMAT_ID.equals(idStream.getFormatID());
            if (!setpointInFile && !DATA_FORMAT_ID_NO_SETPOINT.equals(idStream.getFormatID()))
            {
                throw new IOException(DataFormatID.mismatchMessage(DATA_FORMAT_ID, idStream
                    .getFormatID()));
            }
            DataInputStream stream = idStream.getStream();
            int size = stream.readInt();
            // A negative count can only come from bad data, so reading stops before any point is
            // read.
            if (size < 0)
            {
                throw new IOException("Invalid point count " + size);
            }
            List<TemperaturePoint> list = new ArrayList<TemperaturePoint>();
            
            // Read in the points; older files have no setpoint, so the temperature is used
            for (int i = 0; i < size; i++)
            {
                double time = stream.readDouble();
                double temperature = stream.readDouble();
                // Files without setpoints fall back to the temperature, matching the two-argument
                // point constructor; two points need four doubles after the count in a 1.0 file
                // and six in a 1.1 file.
                double setpoint = temperature;
                if (setpointInFile)
                {
                    setpoint = stream.readDouble();
                }
                list.add(new TemperaturePointDefault(time, temperature, setpoint));
            }
            
            // Place the temperature points in the list
            td.contents().replace(list);
                    
        }
        
        // Supplies the fresh instance that read() fills, which is why create() is used instead of
        // the private constructor.
        @Override
        public Object future()
        {
            return TemperaturesDefault.create();
        }
    };
    
    public static ReaderWriter converter()
    {
        // Registered under the 1.1 ID, which matches write() always putting a setpoint after each
        // temperature.
        return StreamIOUtil.createSimpleIO(DATA_FORMAT_ID, TemperaturesDefault.class, delegate);
    }
}
