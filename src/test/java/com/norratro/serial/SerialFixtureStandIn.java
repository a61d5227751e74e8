package com.norratro.serial;

import java.io.File;
import java.io.IOException;

/**
 * Runs the stand-in stubs/SerialFixture.java for one bench fixture behind a pseudo-terminal
 * (socat), linked under a /dev/ttyUSB* name of its own (from the process id, so that test runs side
 * by side don't meet) that RXTX lists; while it runs, RXTX is pointed at that port alone
 * (gnu.io.rxtx.SerialPorts) so that no other port of the machine is probed.
 */
public final class SerialFixtureStandIn implements AutoCloseable
{
	private final Process socat;

	public SerialFixtureStandIn(String identity) throws IOException, InterruptedException
	{
		// The process id keeps the link name apart from test runs going on side by side.
		String port = "/dev/ttyUSB" + ProcessHandle.current().pid();
		// Raw mode with echo off passes bytes unchanged and sends nothing back. The fixture runs
		// on the same Java as the tests.
		socat = new ProcessBuilder("socat", "pty,raw,echo=0,link=" + port,
				"EXEC:" + System.getProperty("java.home") + "/bin/java stubs/SerialFixture.java " + identity).inheritIO().start();
		// This polls up to 100 times, 100 ms apart, about 10 seconds. It stops early if socat
		// exits before creating the link.
		for (int i = 0; !new File(port).exists(); i++)
		{
			if (i == 100 || !socat.isAlive()) throw new IOException("socat did not link " + port);
			Thread.sleep(100);
		}
		// The property is set only once the link exists, so RXTX is never pointed at a missing
		// port.
		System.setProperty("gnu.io.rxtx.SerialPorts", port);
	}

	@Override
	public void close() throws InterruptedException
	{
		// Later tests probe ports as they would without this fixture.
		System.clearProperty("gnu.io.rxtx.SerialPorts");
		socat.destroy();
		// waitFor makes sure socat has ended before close returns.
		socat.waitFor();
	}
}
