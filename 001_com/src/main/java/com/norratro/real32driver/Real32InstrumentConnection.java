package com.norratro.real32driver;

import com.norratro.clog.Clog;
import com.norratro.clog.LogFileSetSource;
import com.norratro.communications.DefaultPacketTarget;
import com.norratro.communications.ExitCondition;
import com.norratro.communications.ITISCommsException;
import com.norratro.communications.ITISNetworkComms;
import com.norratro.communications.Packet;
import com.norratro.communications.Payload;
import com.norratro.pcr.driver.impl.real.FPGADNAMessagePacket;
import com.norratro.pcr.driver.impl.real.LEDOverridePayload;
import com.norratro.pcr.driver.impl.real.Real32Payloads;
import com.norratro.pcr.driver.real32.dna.NanoDNA;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.tornetro.properties.change.Immutable;
import org.tornetro.util.Target;

/**
 * Represents an as yet (usually) unopened connection to a Real32 instrument 
 * 
 *
 */
public class Real32InstrumentConnection implements Immutable, LogFileSetSource
{
	/** Comms connection, ready to go */
	private final ITISNetworkComms comms;
	
	/** Data the instrument has already sent about itself */
	private final InitialConnectionData initialData;		

	/** Name of the data file used for testing */
	private static final String DATA_TEST_FILE_LOCATION = "DATA_TEST_FILE";

	public static final String DIAGNOSTICS_FILE_PATH = "/lib/firmware/";
	
	/** Packet type of the FPGA DNA response */
	private static final int FPGA_DNA_TYPE = 500;
	
	/**
	 * Construct from data
	 * 
	 * @param comms
	 * @param initialData
	 */
	public Real32InstrumentConnection(ITISNetworkComms comms, InitialConnectionData initialData)
	{
		this.comms = comms;
		this.initialData = initialData;			
	}
	
	/**
	 * @return comms
	 */
	public ITISNetworkComms comms()
	{
		return comms;
	}
	
	/**
	 * @return initialData
	 */
	public InitialConnectionData initialData()
	{
		return initialData;
	}		
	
	public ExitCondition.ExitType collectPacketsUntilExitOrTimeout(ExitCondition exitCondition, 
			Target<Packet> packetTarget, long timeout) throws ITISCommsException {
		return comms.collectPacketsUntilExitOrTimeout(exitCondition, packetTarget, timeout);
	}

	/**
	 * Abort the current connection
	 */
	public void abort() {
		Payload abort = Real32Payloads.abort();
		comms.write(abort);
	}
	
	/**
	 * Close the connection
	 */
	@Override
	public void	close()
	{
		comms.close();
	}
	
	/** 
	 * Disable or re-enable excitation
	 * 
	 * @param disabled
	 */
	public void enableExcitation(boolean disabled)
	{
		Payload switchOn = Packet.empty(65539);
		Payload updateWheel = Packet.empty(65542);
		Payload abortLightSequence = Packet.empty(65543);
		// The light source and wheel are updated once before the count changes and again after it.
		comms.write(switchOn);
		comms.write(updateWheel);
		// Both branches send the same sequence and differ only in the light count, -1 when
		// disabled and 48000 when enabled.
		if(disabled)
		{
			comms.write(Real32Payloads.opticsLightCount(-1L));
			comms.write(updateWheel);
			comms.write(switchOn);
			comms.write(abortLightSequence);
		}
		else
		{
			comms.write(Real32Payloads.opticsLightCount(48000L));
			comms.write(updateWheel);
			comms.write(switchOn);
			comms.write(abortLightSequence);
		}
	}
	
	/** Enable or disable diagnostics mode */
	public void enableDiagnostics(boolean on)
	{
		comms.write(Packet.empty(on ? 196608 : 196610));
	}
	
	/** Enable or disable all diagnostics channels */
	public void enableChannels(boolean on)
	{
		comms.write(Packet.empty(on ? 196615 : 196616));
	}
	
	/** request the stage be moved to this position */
	public void diagnosticsStage(double row, double column) 
	{
		comms.write(Real32Payloads.diagnosticsStage(row, column));
	}
	
	public void diagnosticsEchoRequest(int textSize)
	{
		comms.write(Real32Payloads.diagnosticsEchoRequest(textSize));
	}
	
	public void displayLEDColor(int red, int green, int blue)
	{
		comms.write(new LEDOverridePayload(red, green, blue));
	}

	public void diagnosticsResetTime()
	{
		comms.write(Real32Payloads.resetTime());
	}

	/**
	 * Get data rate (MB/s) from a test data file which will be streamed from the device
	 * @throws IOException 
	 */
	public double measureConnectionDataRate(long timeout) throws IOException
	{
		long start = System.currentTimeMillis();
		// The timer spans only the wait for the file, so the figure includes any delay before the
		// device starts sending.
		File dataFile = comms().waitForFileRead(DATA_TEST_FILE_LOCATION, timeout);
		long end = System.currentTimeMillis();
		double elapsedSeconds = (end-start)/1000.0;

		// Calculate file transfer speed
		double result = 0.0;
		// A missing or empty file is treated as a failed transfer rather than reported as a rate
		// of zero.
		if (dataFile == null || dataFile.length() == 0) {
			throw new IOException("Could not retrieve data test file");
		}
		
		double length = (double)dataFile.length();
		result = (length/1024.0/1024.0)/elapsedSeconds;
		// Throughput in MiB per second, e.g. a 5,242,880 byte file received in 2.5 s gives 5 / 2.5
		// = 2.0; a read that finishes in under a millisecond gives an elapsed time of zero and an
		// infinite result.
		return result;
	}
	
	/**
	 * Retrieve the FPGA dna, and block until retrieved or not retrieved, or timeout
	 * @param timeout
	 * @return
	 * @throws IOException 
	 */
	public NanoDNA getDNA(final long timeout) throws IOException
	{
		DefaultPacketTarget target = new DefaultPacketTarget();
		
		// Thread should count down once when dna received, once when everything ends
		final CountDownLatch latch = new CountDownLatch(2);
		
		final AtomicReference<NanoDNA> nanoDNA = new AtomicReference<>(null);
		
		//Dedicated thread to collect packets until exception or end packet for DNA,
		//target will capture correct packet
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() 
			{
				//If all packets are finished collecting or an exception is thrown,
				//may temrinate early if DNA is found, but that's fine.
				try {
					// Collection gets twice the caller's timeout so it outlasts the await below;
					// the thread may keep running after getDNA has returned.
					comms.collectPacketsUntilExitOrTimeout(new ExitCondition() {
						@Override
						public ExitType exitOn(Packet packet) {
							// Exit once we get the dna
							if (packet.type() == FPGA_DNA_TYPE)
							{
								return ExitType.COMPLETE;
							}
							else
							{
								// Just keep waiting
								return ExitType.CONTINUE;
							}
						}
					}, target, timeout * 2);
					// Not reached if collection throws, so the caller then waits for the full
					// timeout unless the DNA already arrived.
					latch.countDown();
				} catch (ITISCommsException e) {
					//Can be assured of not exiting the latch here
					//but that's ok if could not collect.
				}
			}
		});
		t.start();
		//Only called on a successful DNA retrieval
		target.addTarget(FPGA_DNA_TYPE, new Target<Packet>() {

			@Override
			public void put(Packet t) {
				long dna = FPGADNAMessagePacket.unmarshal(t.data());
				nanoDNA.set(new NanoDNA(dna));
				latch.countDown();
			}
		});
		
		// The request goes out only after the listener is in place, so the reply is not sent
		// before anyone is collecting.
		comms.write(Real32Payloads.fpgaDNA());
		
		// Block until stuff received or time has run out (doesn't really matter)
		try {
			latch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			// The interrupt flag is not restored before the checked exception is thrown.
			throw new IOException("Interrupted while waiting for dna");
		}
		// Null when no DNA arrived within the timeout or the wait was interrupted.
		return nanoDNA.get();
	}

	/**
	 * Retrieves all:
	 * <ul>
	 * <li>log file sets (.log, .lh0, .lh1)
	 * <li>channel files (.nv0, .nv1)
	 * <li>other named files
	 * </ul>
	 * and places them in a zip file in the output stream.
	 * 
	 * Will clash with any current diagnostics retrievals (unless multithreadable which we assume it isn't)
	 * Use a busy flag if you want to avoid clashing with other things.
	 * 
	 * @param stream
	 * @param logFileSets
	 * @param channels
	 * @param otherFiles
	 * @param timeout
	 * @throws IOException 
	 */
	public void retrieveDiagnosticstoZip(OutputStream stream, List<String> logFileSets,
			List<String> channels, List<String> otherFiles, long timeout) throws IOException {

        // Prepare list of all files to retrieve (name of file on instrument, name in the zip)
        Map<String, String> fileNamesToRetrieve = 
        		new HashMap<String, String>(logFileSets.size()*3+channels.size()*2+otherFiles.size());
        
        // Each log set adds three entries and each channel two; the map is sized for that total. A
        // name that repeats, within a list or across lists, overwrites the earlier entry and is
        // fetched only once.
        for (String logFileSetName : logFileSets) {
			fileNamesToRetrieve.put(DIAGNOSTICS_FILE_PATH + logFileSetName + ".log", logFileSetName + ".log");
			fileNamesToRetrieve.put(DIAGNOSTICS_FILE_PATH + logFileSetName + ".lh0", logFileSetName + ".lh0");
			fileNamesToRetrieve.put(DIAGNOSTICS_FILE_PATH + logFileSetName + ".lh1", logFileSetName + ".lh1");
		}
        for (String channel : channels) {
			fileNamesToRetrieve.put(DIAGNOSTICS_FILE_PATH + channel + ".nv0", channel + ".nv0");
			fileNamesToRetrieve.put(DIAGNOSTICS_FILE_PATH + channel + ".nv1", channel + ".nv1");
		}
        for (String other : otherFiles) {
			fileNamesToRetrieve.put(DIAGNOSTICS_FILE_PATH + other, other);
		}
        
        retrieveFilesToZip(stream, fileNamesToRetrieve, timeout);
	}

	@Override
	public Clog.LogFileSet retrieveLogFileSet(String logName, long timeout)
			throws IOException {

		File main = null;
		File lh0 = null;
		File lh1 = null;
		
		// Files are fetched in the order .log, .lh0, .lh1, each with the full timeout, so the
		// worst-case wait is three timeouts.
		for (String ext : Arrays.asList(".log", ".lh0", ".lh1")) {
			String fullName = DIAGNOSTICS_FILE_PATH + logName + ext;
	        File f = comms().waitForFileRead(fullName, timeout);
			if (ext.equals(".log")) {
				main = f;
			} else if (ext.equals(".lh0")) {
				lh0 = f;
			} else if (ext.equals(".lh1")) {
				lh1 = f;
			}
		}
		
    	// Any file that could not be read is passed on exactly as waitForFileRead returned it.
    	Clog.LogFileSet fileSet = new Clog.LogFileSet(main, lh0, lh1);
    	return fileSet;
	}
	
	/**
	 * Retrieve files from the device and place them in a zip
	 * 
	 * Will clash with any current diagnostics retrievals (unless multithreadable which we assume it isn't)
	 * Use a busy flag if you want to avoid clashing with other things.
	 * @param stream
	 * @param fileNamesToRetrieve map of name on device -> name in zip
	 * @param timeout
	 * @throws IOException
	 */
	public void retrieveFilesToZip(OutputStream stream,
			Map<String, String> fileNamesToRetrieve, long timeout)
			throws IOException {
		byte[] buf = new byte[2048]; // Temporary buffer for copying

        // Open up a zip for writing, relies on .close cleaning up itself
        ZipOutputStream zipStream = new ZipOutputStream(stream);
        // Closing the zip stream also closes the caller's output stream, including on failure.
        try {       
		
	        // Retrieve each requested file
	        for (Map.Entry<String, String> entry : fileNamesToRetrieve.entrySet()) {
	        	String instrumentFile = entry.getKey();
	        	String zipName = entry.getValue();
	        	
				// Each file gets its own full timeout, so the total wait grows with the number of
				// entries.
				File file = comms().waitForFileRead(instrumentFile, timeout);
				if (file == null) {
					throw new IOException("Could not retrieve file " + instrumentFile);
				}
					        
		        // Create a stream for reading the file
		        InputStream in = new FileInputStream(file);
		        
		        // Nested finally blocks ensure that every entry is closed and every input file
		        // released, even when copying fails partway.
		        try {
			        // Create new file in zip stream for next file
			        zipStream.putNextEntry(new ZipEntry(zipName));
	
			        try {
				        // Transfer bytes from the file to the ZIP file
				        int len;
				        while ((len = in.read(buf)) != -1) {
				            zipStream.write(buf, 0, len);
				        }
			        } finally {
				        // Complete the entry
				        zipStream.closeEntry();
			        }
		        } finally {
		        	in.close();
		        }
	        }
        } finally {
    		// Complete the ZIP file
			zipStream.close();
        }
	}

}
