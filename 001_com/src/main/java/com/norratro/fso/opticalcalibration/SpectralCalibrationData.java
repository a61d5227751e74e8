package com.norratro.fso.opticalcalibration;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;
import org.tornetro.properties.change.Immutable;
import org.tornetro.vector.Vec;
import org.tornetro.vector.Vecs;

/**
 * Spectral calibration data for all regions
 */
public class SpectralCalibrationData extends BeanDefault {

	/**
	 * Curves for one well, stored as lists of Vec. The constructor copies both lists, so later
	 * changes to the caller's lists do not reach this object.
	 */
	public static class PerWellData implements Immutable {
		
		private final List<Vec> channelToWavelength;
		private final List<Vec> wavelengthToIntensityCorrectionFactor;
		
		public PerWellData(List<Vec> channelToWavelength, List<Vec> wavelengthToIntensityCorrectionFactor) {
			this.channelToWavelength = new ArrayList<>(channelToWavelength);
			this.wavelengthToIntensityCorrectionFactor = new ArrayList<>(wavelengthToIntensityCorrectionFactor);
		}
		
		/**
		 * @return the channelToWavelength
		 */
		public List<Vec> getChannelToWavelength() {
			return channelToWavelength;
		}
		
		/**
		 * @return the wavelengthToIntensityCorrectionFactor
		 */
		public List<Vec> getWavelengthToIntensityCorrectionFactor() {
			return wavelengthToIntensityCorrectionFactor;
		}
		
	}
	
	/** Section ID for files */
	public static final int SECTION_ID = 2;
	
	/** Current format version */
	private static final int VERSION = 0;
	
	/** The data for each well */
	private final Prop<CList<PerWellData>> dataList;
	
	/**
	 * Create from the data for each well
	 */
	public SpectralCalibrationData(List<PerWellData> dataList) {
		this.dataList = createList(PerWellData.class, "dataList", new CListDefault<PerWellData>(dataList));
	}
	
	/**
	 * @return the dataList
	 */
	public Prop<CList<PerWellData>> dataList() {
		return dataList;
	}
	
	@Override
	public String toString() {
		return "Cal. for " + dataList.get().size() + " wells.";
	}
	
	/**
	 * Save data to file
	 * @throws IOException 
	 */
	public void saveToFile(File f) throws IOException {
		DataOutputStream dos = new DataOutputStream(
				new BufferedOutputStream(new FileOutputStream(f)));
		try {
			saveToStream(dos);
		} finally {
			dos.close();
		}
	}
	
	public void saveToStream(DataOutputStream dos) throws IOException {
		
		// Running byte count for the size field: 4 bytes per int and 16 per (x, y) pair of
		// doubles. For example, one well with 3 channel points and 2 factor points adds 4 + 48 + 4
		// + 32 = 88 to the 8 bytes of the header ints.
		int ds = 0;
		
		// int Section ID
		ds += Integer.SIZE / Byte.SIZE;
		
		// int Data size for this section
		ds += Integer.SIZE / Byte.SIZE;
		
		// The data for each well
		for(PerWellData d : dataList.get()) {
			// int number of channel-to-wavelength points
			ds += Integer.SIZE / Byte.SIZE;
			
			// double/double for channel/wavelength at each data point
			ds += (2 * Double.SIZE / Byte.SIZE) *
					d.getChannelToWavelength().size();
			
			// int number of correction factor points
			ds += Integer.SIZE / Byte.SIZE;
			
			// double/double for wavelength/intensity factor at each data point
			ds +=  (2 * Double.SIZE / Byte.SIZE) *
					d.getWavelengthToIntensityCorrectionFactor().size();
		}
		
		// Write section ID and data size
		dos.writeInt(SECTION_ID);
		// The size is written ahead of the content. loadFromStream reads it and discards it.
		dos.writeInt(ds);
		
		// Write version
		dos.writeInt(VERSION);

		// The data for each well
		dos.writeInt(dataList.get().size());
		// The per-well order must match loadFromStream: a point count, then x and y of each
		// channel point, then a point count, then x and y of each factor point.
		for(PerWellData d : dataList.get()) {
			
			// Wavelength data
			dos.writeInt(d.getChannelToWavelength().size());
			for(Vec v : d.getChannelToWavelength()) {
				dos.writeDouble(v.x());
				dos.writeDouble(v.y());
			}
			
			// Factor data
			dos.writeInt(d.getWavelengthToIntensityCorrectionFactor().size());
			for(Vec v : d.getWavelengthToIntensityCorrectionFactor()) {
				dos.writeDouble(v.x());
				dos.writeDouble(v.y());
			}

		}
	}

	/**
	 * Load data from file
	 * @throws IOException 
	 */
	public static SpectralCalibrationData loadFromFile(File f) throws IOException {
		// The stream is closed in finally, so it is released even when loadFromStream throws.
		DataInputStream dis = new DataInputStream(
				new BufferedInputStream(new FileInputStream(f)));
		try {
			return loadFromStream(dis);
		} finally {
			dis.close();
		}
	}
	
	public static SpectralCalibrationData loadFromStream(DataInputStream dis) throws IOException {
		
		// Read and check section ID
		int sid = dis.readInt();
		// The first int must be SECTION_ID. Any other value rejects the whole stream before
		// anything else is read.
		if(sid != SECTION_ID) {
			throw new IOException("Expected section ID " + SECTION_ID + ", got " 
					+ sid + " - incorrect file type");
		}
		
		// Read section size and ignore it
		dis.readInt();
		
		// Read and check version 
		int ver = dis.readInt();
		if(ver != VERSION) {
			throw new IOException("Expected version " + VERSION + ", got " 
					+ ver + " - incorrect file type");
		}
		
		// The data for each well
		int numData = dis.readInt();
		// numData comes straight from the stream and is used as the list capacity. A negative
		// value makes the ArrayList constructor throw.
		List<PerWellData> dataList = new ArrayList<>(numData);
		for(int nd = 0; nd < numData; nd++) {
			int wavelengthDataPoints = dis.readInt();
			List<Vec> cLWavelength = new ArrayList<>(wavelengthDataPoints);
			for(int i = 0; i < wavelengthDataPoints; i++) {
				// Java evaluates arguments left to right, so x is read before y, which matches the
				// write order.
				Vec v = Vecs.xy(dis.readDouble(), dis.readDouble());
				cLWavelength.add(v);
			}
			
			int factorDataPoints = dis.readInt();
			List<Vec> wavelengthFactor = new ArrayList<>(factorDataPoints);
			for(int i = 0; i < factorDataPoints; i++) {
				Vec v = Vecs.xy(dis.readDouble(), dis.readDouble());
				wavelengthFactor.add(v);
			}
			
			dataList.add(new PerWellData(cLWavelength, wavelengthFactor));			
		}

		return new SpectralCalibrationData(dataList);
	}
	
}
