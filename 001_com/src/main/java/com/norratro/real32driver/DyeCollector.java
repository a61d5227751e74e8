/*
 * Runs a daemon loop that, about once a minute, copies the shared instrument list and reads each
 * instrument's dye calibration list whenever its file write count differs from the one stored at
 * its last successful read. The control methods only set flags or wake the thread, and the loop
 * checks those flags between passes.
 */
package com.norratro.real32driver;

import com.norratro.communications.ITISNetworkConnectionException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.collection.CList;
import org.tornetro.concurrency.impl.DaemonThreadFactory;
import org.tornetro.properties.Prop;
import org.tornetro.system.Props;
import org.tornetro.util.GeneralUtils;

/**
 * Collects dyes from instruments whose file write count has changed since last read-in
 */
public class DyeCollector {
	private static final Logger logger = GeneralUtils.logger(DyeCollector.class);
	
	private final Prop<CList<Real32Instrument>> instruments;
	/**
	 * Write count seen at each instrument's last successful dye read; a missing entry means the
	 * instrument has never been read. Entries are weakly keyed, so they do not keep dropped
	 * instruments alive.
	 */
	private final Map<Real32Instrument, Integer> instrumentFileWriteCounts;
	
	private boolean running = true;
	private boolean abort = false;
	private boolean skipSleep = false;
	private final long intervalMillis = 60 * 1000;
	private final long readTimeoutMillis = 10 * 1000;
	private final Thread thread;
	
	public DyeCollector(Prop<CList<Real32Instrument>> instruments) {
		this.instruments = instruments;
		instrumentFileWriteCounts = new WeakHashMap<Real32Instrument, Integer>();
		this.thread = DaemonThreadFactory.getSharedInstance().newThread(new Runnable() {
			@Override
			public void run() {
				collect();
			}
		});
	}
	
	public synchronized void start() {
		thread.start();
	}
	
	/**
	 * Takes effect only when the loop next checks the flag, after any pass or sleep in progress
	 * ends.
	 */
	public synchronized void stop() {
		abort = true;
	}
	
	public synchronized void pause() {
		running = false;
	}
	
	public synchronized void resume() {
		running = true;
	}
	
	/**
	 * A call during a pass makes the loop start the next pass without sleeping; a call during the
	 * sleep ends it early through the interrupt.
	 */
	public synchronized void collectNow() {
		skipSleep = true;
		thread.interrupt();
	}
	
	private final void collect() {
		while (!abort) {
			skipSleep = false;
			if (running) {
				collectPass();
			}
			if (!skipSleep) {
				try {
					Thread.sleep(intervalMillis);
				} catch (InterruptedException ie) {
					//Don't care
				}
			}
		}
	}

	/**
	 * An instrument that has never been read needs a read without being contacted. Otherwise its
	 * current count is fetched and compared, so a stored 5 against a current 6 gives true.
	 */
	private final boolean needsRead(final Real32Instrument instrument) throws ITISNetworkConnectionException, IOException {
		if (!instrumentFileWriteCounts.containsKey(instrument)) {
			logger.fine("Will read new instrument " + instrument);
			return true;
		} else {
			final int oldWriteCount = instrumentFileWriteCounts.get(instrument);
			final InitialConnectionData icd = instrument.retrieveInitialData(readTimeoutMillis); 
			final int newWriteCount = icd.fileWriteCount();
			logger.fine("On instrument " + instrument + ", old write count " + oldWriteCount + ", new " + newWriteCount);
			return newWriteCount != oldWriteCount;
		}
	}
	
	private final void collectPass() {
		List<Real32Instrument> instrumentCopy;
		// Copying under the Props lock gives the loop a fixed snapshot, and the lock is not held
		// during network reads.
		Props.acquire();
		try {
			instrumentCopy = new ArrayList<Real32Instrument>(instruments.get());	
		} finally {
			Props.release();
		}
		
		for (Real32Instrument instrument : instrumentCopy) {
			try {
				if (needsRead(instrument)) {
					final int writeCount = instrument.retrieveInitialData(readTimeoutMillis).fileWriteCount();
					logger.fine("Will read dyes on instrument " + instrument + ", up to date with write count at least " + writeCount);
					instrument.retrieveDyeCalibrationList(readTimeoutMillis);
					// The count is recorded only after the dyes are read, so a failed dye read is
					// retried on the next pass.
					instrumentFileWriteCounts.put(instrument, writeCount);
				}
			} catch (ITISNetworkConnectionException itie) {
				// Failures are logged and skipped, and the stored count is left unchanged, so the
				// instrument is tried again on the next pass.
				logger.log(Level.FINE, "Dye collector couldn't connect to instrument " + instrument, itie);
			} catch (IOException ioe) {
				logger.log(Level.FINE, "Dye collector couldn't read dyes from instrument " + instrument, ioe);
			}
		}
	}
}
