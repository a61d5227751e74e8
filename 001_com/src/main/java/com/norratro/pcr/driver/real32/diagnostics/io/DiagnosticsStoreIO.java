/*
 * Stores a DiagnosticsStore as a binary stream tagged "DiagnosticsStoreBinary", version 1.0. The
 * layout is the reading count, the decimation factor, the number of readings, then each reading as
 * its length followed by its doubles. read rejects a stream whose format id differs, builds all
 * the readings first, then replaces the store's list in one call. converter wraps the delegate
 * through StreamIOUtil.
 */
package com.norratro.pcr.driver.real32.diagnostics.io;

import com.norratro.pcr.driver.real32.diagnostics.DiagnosticsReading;
import com.norratro.pcr.driver.real32.diagnostics.DiagnosticsStore;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.tornetro.collection.CList;
import org.tornetro.io.DataFormatID;
import org.tornetro.io.DataInputStreamAndFormatID;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.StreamIODelegate;
import org.tornetro.io.rw.StreamIOUtil;

/** Input/output tools for {@link DiagnosticsStore} */
public class DiagnosticsStoreIO
{
	/** Name of format */
	private static final String FORMAT_NAME = "DiagnosticsStoreBinary";
	/** Minor version of format */
	private static final int FORMAT_MINOR_VERSION = 0;
	/** Major version of format */
	private static final int FORMAT_MAJOR_VERSION = 1; 
	/** Format unique id */
	private static final DataFormatID DATA_FORMAT_ID = new DataFormatID(FORMAT_NAME,
			FORMAT_MAJOR_VERSION, FORMAT_MINOR_VERSION);
	
	/** Initial capacity used when reading values, grown as values are read */
	private static final int INITIAL_READ_CAPACITY = 1024;
	
	/**
	 * Reads count doubles, starting with an array of at most 1024 and doubling it up to count. A
	 * large count in the stream therefore allocates memory only as data actually arrives; for a
	 * count of 3000 the array grows 1024 → 2048 → 3000.
	 */
	private static double[] readValues(DataInputStream stream, int count) throws IOException
	{
		if (count < 0)
		{
			throw new IOException("Invalid value count " + count);
		}
		double[] values = new double[Math.min(count, INITIAL_READ_CAPACITY)];
		for (int j = 0; j < count; j++)
		{
			if (j == values.length)
			{
				// The doubling is done in long so it cannot overflow int before being capped at
				// count.
				values = Arrays.copyOf(values, (int) Math.min((long) count, values.length * 2L));
			}
			values[j] = stream.readDouble();
		}
		return values;
	}
	
	private static final StreamIODelegate delegate = new StreamIODelegate()
	{
		@Override
		public void write(Object object, DataOutputStream stream) throws IOException
		{
			DiagnosticsStore diagnostics = (DiagnosticsStore) object;
			// readingCount is a stored property written on its own, separate from the list size
			// written below.
			int readingCount = diagnostics.readingCount().get();
			stream.writeInt(readingCount);
			int decimationFactor = diagnostics.decimationFactor().get();
			stream.writeInt(decimationFactor);
			CList<DiagnosticsReading> readings = diagnostics.readings().get();
			stream.writeInt(readings.size());
			for (DiagnosticsReading reading : readings)
			{
				stream.writeInt(reading.size());
				for (int i = 0; i < reading.size(); i++)
				{
					stream.writeDouble(reading.val(i));
				}
			}
		}
		
		@Override
		public void read(Object objectToModify,
				DataInputStreamAndFormatID formatAndStream) throws IOException
		{
			DiagnosticsStore diagnostics = (DiagnosticsStore) objectToModify;
			DataFormatID formatID = formatAndStream.getFormatID();
			// The format check runs before anything is read, so a mismatched stream leaves the
			// store unchanged.
			if (!DATA_FORMAT_ID.equals(formatID))
			{
				throw new IOException(DataFormatID.mismatchMessage(DATA_FORMAT_ID,
						formatID));
			}
			DataInputStream stream = formatAndStream.getStream();
			int readingCount = stream.readInt();
			// readingCount and decimationFactor are set as soon as they are read, so a failure
			// later in the readings leaves them updated while the readings list stays as it was.
			diagnostics.readingCount().set(readingCount);
			int decimationFactor = stream.readInt();
			diagnostics.decimationFactor().set(decimationFactor);
			int readingsSize = stream.readInt();
			if (readingsSize < 0)
			{
				throw new IOException("Invalid readings count " + readingsSize);
			}
			// The initial capacity is capped at 1024 for the same reason as in readValues.
			List<DiagnosticsReading> newReadings = new ArrayList<DiagnosticsReading>(
					Math.min(readingsSize, INITIAL_READ_CAPACITY));
			for (int i = 0; i < readingsSize; i++)
			{
				int numValues = stream.readInt();
				double[] values = readValues(stream, numValues);
				DiagnosticsReading reading = new DiagnosticsReading(values);
				newReadings.add(reading);
			}
			// The list is replaced only after every reading has been read successfully.
			diagnostics.readings().get().replace(newReadings);
		}
		
		@Override
		public Object future()
		{
			// Supplies a fresh, empty store for read to fill.
			return new DiagnosticsStore();
		}
	};
	
	public static ReaderWriter converter()
	{
		return StreamIOUtil.createSimpleIO(DATA_FORMAT_ID, DiagnosticsStore.class,
				delegate);
	}
}
