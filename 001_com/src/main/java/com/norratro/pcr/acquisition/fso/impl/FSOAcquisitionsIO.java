package com.norratro.pcr.acquisition.fso.impl;

import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.profile.StageState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.tornetro.io.DataFormatID;
import org.tornetro.io.DataInputStreamAndFormatID;
import org.tornetro.io.rw.DataStreamIODelegate;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.common.BeanIO;
import org.tornetro.util.StopWatch;

/**
 * IO for {@link FSOAcquisitions}
 * 
 */
public class FSOAcquisitionsIO
{
	/**
	* Format name
	*/
	private static final String FORMAT_NAME = "FSOAcquisitionsBinary";

	/**
	* Major version of current format.
	* Note that formats with the same name but different major versions are distinct
	* formats and can co-exist.
	*/
	private static final int FORMAT_MAJOR_VERSION_CURRENT = 2;

	/**
	* Minor version of current format. This will always be at least 0.
	* Minor version changes should only indicate additions, but always
	* with the possibility of ignoring the new content, e.g.
	* by defining new IDs and specifying the old IDs as {@link DataFormatID}
	* minimum. Arbitrary changes or removals should use a major version number change.
	*/
	private static final int FORMAT_MINOR_VERSION_CURRENT = 3;

	/**
	 * Minimum ID supported
	 */
	private static final DataFormatID DATA_FORMAT_ID_MINIMUM = new DataFormatID(FORMAT_NAME,
			FORMAT_MAJOR_VERSION_CURRENT, 0);
	
	/**
	 * ID with added HasSetpoint
	 */
	private static final DataFormatID DATA_FORMAT_ID_HAS_SETPOINT = new DataFormatID(
			FORMAT_NAME, FORMAT_MAJOR_VERSION_CURRENT, 1);

	/**
	 * ID which adds saturation
	 */
	private static final DataFormatID DATA_FORMAT_ID_HAS_SATURATION = new DataFormatID(
			FORMAT_NAME, FORMAT_MAJOR_VERSION_CURRENT, 2);
	
	/**
	 * ID which uses floats
	 */
	private static final DataFormatID DATA_FORMAT_ID_USES_FLOATS = new DataFormatID(
			FORMAT_NAME, FORMAT_MAJOR_VERSION_CURRENT, 3);

	/**
	 * Maximum ID supported
	 */
	private static final DataFormatID DATA_FORMAT_ID_CURRENT = DATA_FORMAT_ID_USES_FLOATS;
	
	/**
	 * Performs delegate functions
	 */
	private static final DataStreamIODelegate delegate = new DataStreamIODelegate()
	{
		@Override
		public void write(Object object, DataOutputStream dos) throws IOException
		{
			FSOAcquisitions data = (FSOAcquisitions) object;

			// Copy with sorted contents so get saved in order - may not be worth it
			Map<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> sourceContents =
					data.getContents();
			// The TreeMap copy writes indices in their natural order, so output for the same data
			// is byte-for-byte repeatable; AcquisitionIndex must therefore be Comparable.
			Map<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>> contents =
					new TreeMap<AcquisitionIndex, ConcurrentLinkedQueue<FSOAcquisition>>(sourceContents);
			StopWatch wholeSW = new StopWatch();

			// The field order written here must match the read order below exactly, since the
			// stream carries no field tags.
			dos.writeInt(contents.size());
			for (AcquisitionIndex index : contents.keySet())
			{
				dos.writeInt(index.getWellIndex());
				dos.writeInt(index.getPhaseIndex());
				dos.writeInt(index.getStageIndex());
				dos.writeUTF(index.getState().name());
				ConcurrentLinkedQueue<FSOAcquisition> queue = contents.get(index);
				dos.writeInt(queue.size());
				for (FSOAcquisition acq : queue)
				{
					// Values are always written as floats, matching the newest minor version;
					// doubles are narrowed, e.g. 0.1 reads back as 0.10000000149011612.
					dos.writeFloat((float) acq.getTime());
					dos.writeFloat((float) acq.getTemp());
					dos.writeFloat((float) acq.getSetpoint());
					// Setpoint and saturation are always written, so every file from this writer
					// reads with all flags true.
					dos.writeBoolean(acq.getSaturated());
					double[] channels = acq.getChannels();
					dos.writeInt(channels.length);
					for (double channel : channels)
					{
						dos.writeFloat((float) channel);
					}
				}
			}
		}

		@Override
		public Object read(Object object, DataInputStreamAndFormatID dtStream)
				throws IOException
		{
			DataFormatID readDFID = dtStream.getFormatID();
			
			// Each flag enables a field added at a later minor version; older files lack those
			// bytes, so they must be skipped, not read.
			boolean useSetpoints = readDFID.isAtLeast(DATA_FORMAT_ID_HAS_SETPOINT);
			boolean readSaturation = readDFID.isAtLeast(DATA_FORMAT_ID_HAS_SATURATION);
			boolean readFloats = readDFID.isAtLeast(DATA_FORMAT_ID_USES_FLOATS);

			// Rejects a different format name, another major version or a newer minor version
			// before any data is read.
			DataFormatID.checkRange(readDFID, DATA_FORMAT_ID_MINIMUM,
					DATA_FORMAT_ID_CURRENT);

			DataInputStream dis = dtStream.getStream();

			FSOAcquisitions data = (FSOAcquisitions) object;
			// Changes are grouped as one raw change; the finally block ends it even if the stream
			// is truncated or holds an unknown state name.
			data.startRawChange();
			try
			{
				int indexCount = dis.readInt();
				for (int i = 0; i < indexCount; i++)
				{
					// Java evaluates arguments left to right, so the three ints are read as well,
					// phase and stage, in the order written.
					AcquisitionIndex index = new AcquisitionIndex(
							dis.readInt(),
							dis.readInt(),
							dis.readInt(),
							StageState.valueOf(dis.readUTF()));
					int acqCount = dis.readInt();
					for (int iAcq = 0; iAcq < acqCount; iAcq++)
					{
						double time;
						double temp;
						double setpoint;
						double[] channels;
						boolean saturation;
						if (readFloats)
						{
							time = dis.readFloat();
							temp = dis.readFloat();
							// Files older than the setpoint version fall back to using the
							// temperature as the setpoint.
							setpoint = (useSetpoints ? dis.readFloat() : temp);
							// Files older than the saturation version load as not saturated.
							saturation = (readSaturation ? dis.readBoolean() : false);
							int numChannels = dis.readInt();
							channels = new double[numChannels];
							for (int iChan = 0; iChan < channels.length; iChan++)
							{
								channels[iChan] = dis.readFloat();
							}
						}
						else
						{
							// Files before the float version stored these values as doubles, 8
							// bytes each instead of 4.
							time = dis.readDouble();
							temp = dis.readDouble();
							setpoint = (useSetpoints ? dis.readDouble() : temp);
							saturation = (readSaturation ? dis.readBoolean() : false);
							int numChannels = dis.readInt();
							channels = new double[numChannels];
							for (int iChan = 0; iChan < channels.length; iChan++)
							{
								channels[iChan] = dis.readDouble();
							}
						}
						data.rawAdd(index, new FSOAcquisition(time, temp, setpoint, channels, saturation));
					}
				}
			}
			finally
			{
				data.endRawChange();
			}

			return data;
		}

		@Override
		public int getMajorVersion()
		{
			return FORMAT_MAJOR_VERSION_CURRENT;
		}

		@Override
		public int getMinorVersion()
		{
			return FORMAT_MINOR_VERSION_CURRENT;
		}

		@Override
		public String getName()
		{
			return FORMAT_NAME;
		}
	};

	/**
	 * Make a new converter object
	 * @return new converter
	 */
	public static ReaderWriter converter()
	{
		return BeanIO.create(FSOAcquisitions.class, delegate);
	}
}
