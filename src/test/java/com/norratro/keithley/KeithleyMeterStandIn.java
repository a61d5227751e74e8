package com.norratro.keithley;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

/**
 * Runs the stand-in meter stubs/KeithleyMeter.java on a free port of 127.0.0.1, for the tests of
 * the code that reads the Keithley over TCP.
 */
public final class KeithleyMeterStandIn implements AutoCloseable
{
	private final Process meter;

	private final int port;

	public KeithleyMeterStandIn() throws IOException
	{
		// The system reports this port free. It is closed again at once, so the meter process can
		// listen on it.
		try (ServerSocket free = new ServerSocket(0))
		{
			port = free.getLocalPort();
		}
		// Runs on the tests' own JDK. The source file is run directly, relative to the working
		// directory.
		meter = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/KeithleyMeter.java",
				Integer.toString(port)).inheritIO().start();
	}

	/** Connects as a run does to a keithleyAddress with a dot, once the meter listens */
	public KeithleyComms connect() throws IOException, InterruptedException
	{
		for (int i = 0;; i++)
		{
			try
			{
				return new KeithleyComms(new InetSocketAddress("127.0.0.1", port), 5000);
			}
			catch (IOException notYet)
			{
				// Up to 101 attempts 100 ms apart (about 10 s) while the process starts listening;
				// the last failure is thrown.
				if (i == 100) throw notYet;
				Thread.sleep(100);
			}
		}
	}

	@Override
	public void close() throws InterruptedException
	{
		meter.destroy();
		// Waits until the process has ended before the next test.
		meter.waitFor();
	}
}
