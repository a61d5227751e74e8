package com.norratro.pcr.acquisition.impl;

import com.norratro.pcr.acquisition.Acquisition;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.dye.Dye;
import com.norratro.pcr.dye.impl.DyeDefault;
import com.norratro.pcr.profile.StageState;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.tornetro.io.DataFormatID;
import org.tornetro.io.DataInputStreamAndFormatID;
import org.tornetro.io.rw.ReaderWriter;
import org.tornetro.io.rw.StreamIODelegate;
import org.tornetro.io.rw.StreamIOUtil;

/**
 * Stream reader/writer of {@link AcquisitionsDefault}.
 * Creates auxiliary concrete objects needed to
 * extract concrete classes, such as {@link Dye}s.
 */
public class AcquisitionsDefaultIO  {
	
	private static final String FORMAT_NAME = "AcquisitionsDefaultBinary";
	
	private static final int FORMAT_MINOR_VERSION = 1;
	
	private static final int FORMAT_MINOR_VERSION_NO_SETPOINT = 0;
	
	private static final int FORMAT_MAJOR_VERSION = 2;
	
	/** ID for data format */
	private static final DataFormatID DATA_FORMAT_ID = new DataFormatID(FORMAT_NAME, FORMAT_MAJOR_VERSION, 
			FORMAT_MINOR_VERSION);
	
	/** Old ID for data format, without setpoints */
	private static final DataFormatID DATA_FORMAT_ID_NO_SETPOINT = new DataFormatID(FORMAT_NAME, FORMAT_MAJOR_VERSION, 
			FORMAT_MINOR_VERSION_NO_SETPOINT);
	
	/** Delegate which actually reads write data when supplied with streams of right type */
	private static final StreamIODelegate delegate = new StreamIODelegate() {
		
		@Override
		public void write(Object source, DataOutputStream stream) throws IOException {
			AcquisitionsDefault acqs = (AcquisitionsDefault) source;
			Map<Dye, Map<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>>> contents = acqs.contents();
			List<Dye> knownDyes = acqs.knownDyes();
			
			// Copy over all known Dyes
			stream.writeInt(knownDyes.size());
			for (Dye dye : knownDyes) {
				stream.writeUTF(dye.name().get());
				stream.writeUTF(dye.description().get());
				stream.writeUTF(dye.family().get());
				stream.writeDouble(dye.dominantExcitation().get());
				stream.writeDouble(dye.dominantEmission().get());
			}
			
			// Write out all contents, ordered ascending by dye index (not dye content!)
			for (int d = 0; d < knownDyes.size(); d++) {
				Dye dye = knownDyes.get(d);
				
				// Copy contents into tree map to make sorted, and then write out
				// Note following may be null, so careful
				Map<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>> underMap = contents.get(dye);
				Map<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>> contentsMap;
				// A dye can be known without any contents map, for example after a clear; it then
				// writes a count of 0.
				if (underMap == null) {
					contentsMap = new TreeMap<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>>();
				} else {
					// Copying into a TreeMap writes the indices in their natural order, so the
					// output does not depend on HashMap iteration order.
					contentsMap = new TreeMap<AcquisitionIndex, ConcurrentLinkedQueue<Acquisition>>(
							underMap);
				}
				stream.writeInt(contentsMap.size()); // # of indices
				
				// Write each queue, and information on index
				for (AcquisitionIndex index : contentsMap.keySet()) {
					stream.writeInt(index.getWellIndex());
					stream.writeInt(index.getPhaseIndex());
					stream.writeInt(index.getStageIndex());
					// The state is stored by enum name, so renaming a StageState constant breaks
					// reading older files.
					stream.writeUTF(index.getState().name());

					// Store how many and each acquisition
					ConcurrentLinkedQueue<Acquisition> acquisitions = contentsMap.get(index);
					stream.writeInt(acquisitions.size());
					for (Acquisition acquisition : acquisitions) {
						stream.writeDouble(acquisition.getTime());
						stream.writeDouble(acquisition.getTemperature());
						// Field order is time, temperature, setpoint, level; the reader must match
						// this order.
						stream.writeDouble(acquisition.getSetpoint());
						stream.writeDouble(acquisition.getLevel());
					}
					
				}
			}
			

		}

		@Override
		public void read(Object target, DataInputStreamAndFormatID sis) throws IOException {
			// Minor version 0 lacks setpoints; both versions share the same major version and are
			// otherwise read identically.
			boolean isOldFormat = DATA_FORMAT_ID_NO_SETPOINT.equals(sis.getFormatID());
			boolean isCurrentFormat = DATA_FORMAT_ID.equals(sis.getFormatID());
			if (!(isOldFormat || isCurrentFormat)) throw new IOException(DataFormatID.mismatchMessage(
					DATA_FORMAT_ID, sis.getFormatID()));
			DataInputStream stream = sis.getStream();
			AcquisitionsDefault acqs = (AcquisitionsDefault) target;
			
			// Make sure we collect all changes during this
			acqs.startRawChange();
			try {
				// Recreate all known Dyes, and store for future use
				int nDyes = stream.readInt();
				List<Dye> loadedDyes = new ArrayList<Dye>(nDyes);
				for (int d = 0; d < nDyes; d++) {
					// New dye objects are created rather than shared ones reused, so loaded data
					// is keyed by these instances.
					Dye newDye = new DyeDefault(
							stream.readUTF(), // name
							stream.readUTF(), // description
							stream.readUTF(), // family
							stream.readDouble(), // Dominant ex
							stream.readDouble() // Dominant em
							);
					loadedDyes.add(newDye);
				}
				
				// Add all stored values
				for (int d = 0; d < nDyes; d++) {
					Dye dye = loadedDyes.get(d);
					int nIndices = stream.readInt();
					for (int i = 0; i < nIndices; i++) {
						AcquisitionIndex index = new AcquisitionIndex(
								stream.readInt(), // well index
								stream.readInt(), // phase index 
								stream.readInt(), // stage index
								StageState.valueOf(stream.readUTF())
								);
						int nAcq = stream.readInt();
						for (int k = 0; k < nAcq; k++) {
							double time = stream.readDouble();
							double temp = stream.readDouble();
							// Old-format data has no setpoint, so the temperature is used in its
							// place.
							double set = temp;
							if (isCurrentFormat) {
								set = stream.readDouble();
							}
							// The level is read inside the constructor call, after the setpoint,
							// to keep stream order.
							acqs.rawAdd(dye, index, new Acquisition(time, temp, set, stream.readDouble()));
						}
					}
				}
				
			} finally {
				// Ensure that we cleanup change system, no matter what
				acqs.endRawChange();
			}
		}

		@Override
		public Object future() {
			return AcquisitionsDefault.create();
		}
		
	};
	
	/** 
	 * Create a {@link ReaderWriter} which converts
	 * {@link AcquisitionsDefault} to this format and back.
	 * 
	 * @return converter
	 */
	public static ReaderWriter converter() {
		return StreamIOUtil.createSimpleIO(DATA_FORMAT_ID, AcquisitionsDefault.class, delegate);
	}
}
