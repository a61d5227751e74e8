package com.norratro.fso.opticalcalibration;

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
 * Allows conversion of {@link SpectralCalibrationData} objects. 
 */
public class SpectralCalibrationDataIO {

	/** Format name for data format ID */
	private static final String FORMAT_NAME = "BinarySpectralCalibrationData";
	
	/** The version of the format: the minor version */
	private static final int FORMAT_MINOR_VERSION = 0;
	
	/** The version of the format: the major version */
	private static final int FORMAT_MAJOR_VERSION = 0;
	
	/** The {@link DataFormatID} for this format */
	private static final DataFormatID DATA_FORMAT_ID = 
			new DataFormatID(FORMAT_NAME, FORMAT_MAJOR_VERSION, FORMAT_MINOR_VERSION);
	
	/**
	 * Bridges the stream IO framework to saveToStream and loadFromStream.
	 */
	private static final StreamIODelegate delegate = new StreamIODelegate() {

		@Override
		public void write(Object object, DataOutputStream stream) throws IOException {
			SpectralCalibrationData data = (SpectralCalibrationData)object;
			data.saveToStream(stream);
		}

		@Override
		public void read(Object object, DataInputStreamAndFormatID stream) throws IOException {
			SpectralCalibrationData data = (SpectralCalibrationData)object;
			
			// The format ID is checked before any bytes are read, so a mismatch leaves the target
			// object unchanged.
			if(!DATA_FORMAT_ID.equals(stream.getFormatID())) {
				throw new IOException(DataFormatID.mismatchMessage(DATA_FORMAT_ID, stream.getFormatID()));
			}
			
			SpectralCalibrationData loaded = SpectralCalibrationData.loadFromStream(stream.getStream());
			// Copies the loaded wells into the existing object's list instead of replacing the
			// object, so anything that holds a reference to data sees the new contents.
			data.dataList().get().replace(loaded.dataList().get());
		}
		
		@Override
		public Object future() {
			// An empty placeholder that read() fills in later.
			List<SpectralCalibrationData.PerWellData> list = new ArrayList<>();
			return new SpectralCalibrationData(list);
		}
	};
	
	/**
	 * Obtain a {@link ReaderWriter} which converts {@link SpectralCalibrationData}
	 * objects, using this format's {@link DataFormatID}
	 * 
	 * @return {@link ReaderWriter}
	 */
	public static ReaderWriter converter() {
		return StreamIOUtil.createSimpleIO(
				DATA_FORMAT_ID,
				SpectralCalibrationData.class, 
				delegate);		
	}
	
}
