/*
 * Performs an eject sequence on a Real32 instrument as a Runnable and reports the outcome through
 * getException and isFinished. It opens comms, sends abort and then a run-prepare payload with a
 * random sequence id, and waits for the matching response. A non-negative response leads to
 * end-of-profile, a BUSY status and a wait for the Real32 exit condition. Failures are stored
 * rather than thrown. The finally block closes comms and sets the status to UNKNOWN on failure or
 * AVAILABLE on success, then marks the runnable finished.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.ExitCondition;
import com.norratro.communications.ITISCommsException;
import com.norratro.communications.ITISNetworkComms;
import com.norratro.communications.ITISNetworkConnectionException;
import com.norratro.communications.Packet;
import com.norratro.pcr.device.DeviceStatus;
import com.norratro.real32driver.Real32Instrument;
import com.norratro.real32driver.Real32InstrumentConnection;

import java.io.IOException;
import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.atomic.AtomicBoolean;

import org.tornetro.util.Target;

public class EjectRunnable implements Runnable
{

	/**
	 * Used both when opening comms and for each of the two response waits, so each wait lasts at
	 * most 10 seconds.
	 */
	private static final long RUN_RESPONSE_TIMEOUT_MILLIS = 10000;
	private ITISNetworkComms comms;
	private Real32InstrumentConnection connection;
	private final Real32Instrument instrument;
	private Exception exception = null;
	private final AtomicBoolean finished = new AtomicBoolean(false);

	public EjectRunnable(Real32Instrument instrument) {
		this.instrument = instrument;
	}

	@Override
	public void run() {
		try {
			try {
				connection = instrument.openComms(
						Real32Instrument.VersionMismatchResponse.DISCONNECT,
						RUN_RESPONSE_TIMEOUT_MILLIS, -1, true);
				this.comms = connection.comms();
			} catch (ITISNetworkConnectionException e) {
				setException(e);
				return;
			} catch (IOException e) {
				setException(e);
				return;
			}

			// Abort anything already running just in case
			comms.write(Real32Payloads.abort());
			
			// Send the RUN_PREPARE packet.
			int randomSequenceId = new Random().nextInt();
			// The random id lets RunResponseExitCondition pick out the response to this particular
			// request.
			RunPreparePayload rpp = new RunPreparePayload(randomSequenceId);
			comms.write(rpp);

			// Wait, with timeout, for response
			RunResponseExitCondition responseCondition = new RunResponseExitCondition(
					randomSequenceId);
			try {
				boolean completed = comms
						.collectPacketsUntilExitOrTimeout(responseCondition,
								new HashMap<Integer, Target<Packet>>(),
								RUN_RESPONSE_TIMEOUT_MILLIS) == ExitCondition.ExitType.COMPLETE;

				if (!completed) {
					setException(new IOException("No response from instrument"));
					return;
				}
			} catch (ITISCommsException e) {
				setException(e);
				return;
			}

			// A negative response means the instrument refused the request, and the runnable stops
			// without sending end-of-profile.
			if (responseCondition.getResponse() < 0) {
				setException(new IOException(
						"Instrument cannot eject - please check it is loaded."));
				return;
			}

			// Send the end of profile payload.
			comms.write(Real32Payloads.endOfProfile());
			// BUSY is set only after the prepare request has been accepted; the finally block
			// replaces it either way.
			instrument.updateStatus(DeviceStatus.BUSY);

			// Wait, with timeout, for the instrument to finish.
			try {
				boolean completed = comms
						.collectPacketsUntilExitOrTimeout(new Real32ExitCondition(),
								new HashMap<Integer, Target<Packet>>(),
								RUN_RESPONSE_TIMEOUT_MILLIS) == ExitCondition.ExitType.COMPLETE;

				if (!completed) {
					setException(new IOException(
							"Instrument failed to eject"));
					return;
				}
			} catch (ITISCommsException e) {
				setException(e);
				return;
			}
		} finally {
			// MAKE sure we close this stuff down
			if (comms != null)
			{
				comms.close();
			}
			
			// The status follows whatever was stored by setException, so any path that returns
			// early after setting it ends as UNKNOWN.
			if (getException() != null)
			{
				// If we had an exception when trying to do this, go to an unknown state
				instrument.updateStatus(DeviceStatus.UNKNOWN);				
			}
			else
			{
				// If it worked OK we should now be available again
				instrument.updateStatus(DeviceStatus.AVAILABLE);
			}
			// Set last, so a caller that sees true also sees the final exception and status.
			finished.set(true);
		}
	}

	/**
	 * Synchronized so a polling thread sees the value stored by the thread that ran the eject.
	 */
	public final synchronized Exception getException() {
		return exception;
	}

	private final synchronized void setException(Exception exception) {
		this.exception = exception;
	}

	public final boolean isFinished() {
		return finished.get();
	}
}
