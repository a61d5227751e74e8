/*
 * Checks that DyeCollector retries a dye calibration read that failed. The stub instrument throws
 * IOException on its first read and returns an empty list after that. The test waits for the first
 * read, asks for a pass now, waits for a second read and expects exactly two. The collector is
 * stopped in finally.
 */
package com.norratro.real32driver;

import static org.junit.jupiter.api.Assertions.*;

import com.norratro.fso.FSODyeCalibration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.tornetro.collection.impl.CListDefault;
import org.tornetro.system.Props;

class DyeCollectorTest {

	/** An instrument whose write count never changes and whose first dye read fails */
	private static class FailingOnceInstrument extends Real32Instrument {
		/**
		 * Incremented on the collector's thread and read on the test thread, hence atomic.
		 */
		final AtomicInteger dyeReads = new AtomicInteger();

		FailingOnceInstrument() {
			super("0123456789");
		}

		@Override
		public InitialConnectionData retrieveInitialData(long timeoutMillis) {
			return new InitialConnectionData(id().get(), 3, 10);
		}

		@Override
		public List<FSODyeCalibration> retrieveDyeCalibrationList(long timeoutMS) throws IOException {
			// Only the first call fails.
			if (dyeReads.incrementAndGet() == 1)
				throw new IOException("connection reset");
			return new ArrayList<FSODyeCalibration>();
		}
	}

	@Test
	void failedDyeReadIsRetriedOnNextPass() throws InterruptedException {
		FailingOnceInstrument instrument = new FailingOnceInstrument();
		CListDefault<Real32Instrument> list = new CListDefault<Real32Instrument>();
		list.add(instrument);
		DyeCollector collector = new DyeCollector(Props.editableList(Real32Instrument.class, "instruments", list));
		collector.start();
		try {
			// Up to 100 waits of 50 ms, about 5 s.
			for (int i = 0; i < 100 && instrument.dyeReads.get() < 1; i++)
				Thread.sleep(50);
			collector.collectNow();
			for (int i = 0; i < 100 && instrument.dyeReads.get() < 2; i++)
				Thread.sleep(50);
			// Exactly two: a third read would fail this as well.
			assertEquals(2, instrument.dyeReads.get());
		} finally {
			collector.stop();
		}
	}
}
