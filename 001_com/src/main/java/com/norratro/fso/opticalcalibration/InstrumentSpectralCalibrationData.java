package com.norratro.fso.opticalcalibration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.List;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.collection.CList;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.properties.Prop;

/**
 * Contains data used for spectral calibration 
 */
public class InstrumentSpectralCalibrationData extends BeanDefault {
	/**
	 * Written first in the file so a reader can identify this section.
	 */
	public static final int SECTION_ID = 4;
	private static final int VERSION = 0;
	
	
	private final Prop<CList<Integer>> firstEmissionRawChannels;
	
	private final Prop<CList<Integer>> correctionFactors;
	
	
	public InstrumentSpectralCalibrationData(List<Integer> firstEmissionRawChannels, List<Integer> correctionFactors) {
		// Both lists are paired by index, so they must have equal length; an empty pair is
		// rejected.
		if (correctionFactors.isEmpty() || firstEmissionRawChannels.size() != correctionFactors.size())
			throw new IllegalArgumentException("Lists must be the same size and non-empty.");
		
		this.firstEmissionRawChannels = this.createList(Integer.class, "firstEmissionRawChannels", 
									new CListDefault<Integer>(firstEmissionRawChannels));
		
		this.correctionFactors = this.createList(Integer.class, "correctionFactors", 
				new CListDefault<Integer>(correctionFactors));
		
	}
	

	// TODO: Direct int prop for correction factor?
	public Prop<CList<Integer>> correctionFactors() {
		return correctionFactors;
	}


	public Prop<CList<Integer>> firstEmissionRawChannels() {
		return firstEmissionRawChannels;
	}
	
	
	@Override
	public String toString() {
		return "Instrument spectral cal. for " 
				+ correctionFactors.get().size() + " regions.";
	}


	public void saveToFile(File file) throws IOException {
		// The stream is closed in the finally block even if a write fails.
		FileOutputStream os = new FileOutputStream(file);
		
		try {
		
			FileChannel channel = os.getChannel();
		
			// Calculate the length of the section data
			int numBytes = 0;
			numBytes += 4;  // Version
			numBytes += 4;  // Correction list size
			int nCorrections = this.firstEmissionRawChannels().get().size();
			// Each correction contributes one int for the channel and one for the factor, 8 bytes
			// total; 3 corrections give 4+4+24 = 32 bytes.
			numBytes += nCorrections * 4 * 2; // Each correction and firstEmissionRawChannel
			
			
			// Section id and section length precede the section data
			ByteBuffer buffer = ByteBuffer.allocate(numBytes + 4*2);
			
			// All ints in the file are little-endian.
			buffer.order(ByteOrder.LITTLE_ENDIAN);
	
			buffer.putInt(SECTION_ID);
			buffer.putInt(numBytes);
			
			// Very first int will be a version
			buffer.putInt(VERSION);
			
			// Save correction list size
			buffer.putInt(nCorrections);
			
			// Now each of the list values
			for (int k = 0; k < nCorrections; k++) {
				buffer.putInt(this.firstEmissionRawChannels().get().get(k));		
			}
			
			// All channels are written before all factors, not interleaved.
			for (int k = 0; k < nCorrections; k++) {
				buffer.putInt(this.correctionFactors().get().get(k));		
			}
	
			buffer.flip();
			
			// A single channel write may not drain the buffer, so it loops until everything is
			// written.
			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}
		} finally {
			os.close();			
		}
	}
	

}
