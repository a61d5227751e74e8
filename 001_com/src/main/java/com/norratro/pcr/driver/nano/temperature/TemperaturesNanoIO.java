/*
 * Serializes TemperaturesNano to and from binary streams under the format ID
 * TemperaturesNanoBinary 1.0, using a StreamIODelegate handed to StreamIOUtil.createSimpleIO.
 * Writing emits a point count followed by seven raw ints per point. Reading first checks the
 * stream's format ID and then expects exactly that layout. The reader and the writer must keep the
 * same field order.
 */
package com.norratro.pcr.driver.nano.temperature;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tornetro.collection.CList;
import org.tornetro.io.DataFormatID;
import org.tornetro.io.DataInputStreamAndFormatID;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.StreamIODelegate;
import org.tornetro.io.rw.StreamIOUtil;

public class TemperaturesNanoIO
{
	private static final String FORMAT_NAME = "TemperaturesNanoBinary";
	
	private static final int FORMAT_MINOR_VERSION = 0;
	private static final int FORMAT_MAJOR_VERSION = 1;
	private static final DataFormatID DATA_FORMAT_ID =
		new DataFormatID(FORMAT_NAME, FORMAT_MAJOR_VERSION, FORMAT_MINOR_VERSION);
	
	private static StreamIODelegate delegate = new StreamIODelegate() {

		@Override
		public void write(Object from, DataOutputStream out) throws IOException
		{
			TemperaturesNano temperatures = (TemperaturesNano) from;
			
			// The layout is a 4-byte count followed by 28 bytes per point, big-endian as
			// DataOutputStream writes it. For example, 10 points take 4 + 280 = 284 bytes.
			out.writeInt(temperatures.contents().size());
			CList<TemperaturePointNano> contents = temperatures.contents().get();
			for (TemperaturePointNano t : contents)
			{
				out.writeInt(t.timeI());
				out.writeInt(t.setpointI());
				out.writeInt(t.tempAI());
				out.writeInt(t.tempBI());
				out.writeInt(t.tempLidI());
				out.writeInt(t.tempHeatsinkI());
				out.writeInt(t.vSupercapI());
			}
		}

		@Override
		public void read(Object to, DataInputStreamAndFormatID in) throws IOException
		{
			TemperaturesNano temperatures = (TemperaturesNano) to;
			// Check the data format id
			if (DATA_FORMAT_ID.equals(in.getFormatID()))
			{
				// Expected data format
				DataInputStream dis = in.getStream();

				int size = dis.readInt();
				// A negative count is refused before the loop starts. A count of zero yields an
				// empty list, and a stream that ends early makes readInt throw.
				if (size < 0)
				{
					throw new IOException("Invalid temperature point count " + size);
				}
				List<TemperaturePointNano> list = new ArrayList<TemperaturePointNano>();
				for (int i = 0; i < size; i++)
				{
					int time = dis.readInt();
					int setpoint = dis.readInt();
					int tempA = dis.readInt();
					int tempB = dis.readInt();
					int tempLid = dis.readInt();
					int tempHeatsink = dis.readInt();
					int vSupercap = dis.readInt();
					
					TemperaturePointNano point = new TemperaturePointNano(time, setpoint, tempA, tempB, tempLid,
						tempHeatsink, vSupercap);
					list.add(point);
				}
				// Points are gathered in a local list and stored only at the end. A read that
				// fails partway therefore leaves the existing contents as they were.
				temperatures.contents().replace(list);
			}
			else
			{
				throw new IOException(DataFormatID.mismatchMessage(DATA_FORMAT_ID, in
					.getFormatID()));
			}

		}

		@Override
		public Object future()
		{
			// Returns a new, empty TemperaturesNano.
			return TemperaturesNano.create();
		}

	};
	
	/**
	 * Create a converter for {@link TemperaturesNano}
	 * 
	 * @return
	 */
	public static ReaderWriter converter()
	{
		return StreamIOUtil.createSimpleIO(DATA_FORMAT_ID, TemperaturesNano.class, delegate);
	}
}
