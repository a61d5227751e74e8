/*
 * Fetches the instrument's logs as a report instead of running a profile. It first seeds the run's
 * remaining time and progress, then asks the instrument to write its logs into a temporary file,
 * and hands that file, or an error message, to the targets given at construction. Whatever
 * happens, the finally block marks the run complete, calls the end listeners and sets the
 * instrument status to UNKNOWN.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.ITISNetworkConnectionException;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.PerWellTarget;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisition;
import com.norratro.pcr.device.DeviceStatus;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.impl.ProfileUtils;
import com.norratro.pcr.temperature.TemperaturePoint;
import com.norratro.real32driver.Real32Instrument;

import java.io.File;
import java.io.IOException;

import org.tornetro.util.Target;

public class Real32ReportRunnable extends Real32Runnable
{
	/**
	 * Passed as the timeout to retrieveLogsToZip; the unit is whatever that method expects.
	 */
	private final static long RETRIEVE_LOG_FILES_TIMEOUT = 10000l;
	private final Target<File> fileTarget;
	private final Target<String> errorTarget;

	public Real32ReportRunnable(Real32Run run, Target<TemperaturePoint> sampleTemperatureTarget, 
			Notifications notifications, Profile profile, PerWellTarget<AcquisitionIndex, Iterable<FSOAcquisition>> acquisitionTarget, 
			Real32RunSettings settings, Real32Instrument instrument, Target<File> reportFileTarget, Target<String> errorMessageTarget)
	{
		super(run, sampleTemperatureTarget, notifications, profile, acquisitionTarget, settings, instrument, Real32Instrument.VersionMismatchResponse.TOLERATE_OLD_PACKETS);
		this.fileTarget = reportFileTarget;
		this.errorTarget = errorMessageTarget;
	}

	@Override
	public void run()
	{
		try
		{				
			// The estimate is built from the profile phases, the summary's initial temperature,
			// the single-acquisition time and the run settings, so the run starts with a full
			// time-remaining figure and zero progress.
			double expectedTotalCompletionSeconds = ProfileUtils.generateStageIndices(phases, run.summary().get().initialTemperature().get(), run.expectedSingleAcquisitionTime().get(), run.settings().get()).expectedTotalCompletionTime();
			
			run.approxSecondsRemainingMutable().set(expectedTotalCompletionSeconds);
			run.runProgressMutable().set(0.0);
			
			try
			{
				// The instrument id is the prefix and "ReportZip" the suffix; createTempFile
				// throws IllegalArgumentException for a prefix under three characters, and that
				// exception is not among the ones caught below.
				File tempFile = File.createTempFile(instrument.id().get(), "ReportZip");
				
				instrument.retrieveLogsToZip(tempFile, RETRIEVE_LOG_FILES_TIMEOUT);
				
				// Reached only if retrieval returned without throwing; nothing here deletes the
				// file afterwards.
				fileTarget.put(tempFile);
			}
			catch (IOException e)
			{
				// getMessage can return null, so the error target may receive null.
				errorTarget.put(e.getMessage());
				
				e.printStackTrace();
			}
			catch (ITISNetworkConnectionException e)
			{
				errorTarget.put(e.getMessage());

				e.printStackTrace();
			}
		}
		finally
		{
			// Runs on every exit from the try, so listeners and status are updated even when
			// retrieval fails.
			run.markComplete();
			callEndListeners();
			instrument.updateStatus(DeviceStatus.UNKNOWN);
		}
	}
}
