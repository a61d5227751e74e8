/*
 * Pushes a firmware image to a Real32 instrument over its comms link and reports progress and the
 * outcome as notifications. run first seeds the run's remaining-time estimate and progress, then
 * opens the connection and checks the instrument model, reverting the run and returning on any
 * failure. It then queues a file write request, polls it until it finishes, fails or stalls, and
 * maps the final request state to one closing notification. The finally block always marks the run
 * complete, closes comms, calls end listeners and sets the device status to unknown.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.FileWriteRequest;
import com.norratro.communications.ITISNetworkConnectionException;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.PerWellTarget;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisition;
import com.norratro.pcr.device.DeviceStatus;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.notification.impl.ConnectionNotification;
import com.norratro.pcr.notification.impl.FirmWareNotification;
import com.norratro.pcr.notification.impl.NotificationDefault;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.impl.ProfileUtils;
import com.norratro.pcr.temperature.TemperaturePoint;
import com.norratro.real32driver.Real32Instrument;

import java.io.IOException;
import java.io.InputStream;

import org.joda.time.DateTime;
import org.tornetro.util.GeneralUtils;
import org.tornetro.util.Target;
import org.tornetro.view.info.Severity;

/**
 * Update the firmware of a Real32 instrument, using TCP/IP
 *
 */
public class Real32UpdateRunnable extends Real32Runnable {
  
  /**
   * Last progress value that produced a notification; starting at -1 means the first non-null
   * report of 0 or more passes the 0.01 step test and is shown.
   */
  private double lastProgress = -1f;
  
  /**
   * Create the runnable
   * @param run
   * @param profile
   * @param acquisitions
   * @param settings
   * @param instrument
   */
  public Real32UpdateRunnable(Real32Run run, Profile profile, 
      PerWellTarget<AcquisitionIndex, Iterable<FSOAcquisition>> acquisitions, Real32RunSettings settings, Real32Instrument instrument) {
    // Same as the other constructor but passes no temperature target or notifications; both use
    // TOLERATE_OLD_PACKETS, whereas the connection test runnable uses DISCONNECT.
    super(run, null, null, profile, acquisitions, settings, instrument, Real32Instrument.VersionMismatchResponse.TOLERATE_OLD_PACKETS);
  }
  
  /**
   * Create the runnable
   * @param run
   * @param temperatureTarget
   * @param notifications
   * @param profile
   * @param acquisitions
   * @param settings
   * @param instrument
   */
  public Real32UpdateRunnable(Real32Run run, Target<TemperaturePoint> temperatureTarget, 
      Notifications notifications, Profile profile, 
      PerWellTarget<AcquisitionIndex, Iterable<FSOAcquisition>> acquisitions, Real32RunSettings settings, Real32Instrument instrument) {
    super(run, temperatureTarget, notifications, profile, acquisitions, settings, instrument, Real32Instrument.VersionMismatchResponse.TOLERATE_OLD_PACKETS);
  }

  /** 
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    try {
      // The expected total time comes from the profile's stage indices, built from the phases, the
      // run's initial temperature, single acquisition time and settings; progress is reset to 0
      // before connecting.
      double expectedTotalCompletionTime = ProfileUtils.generateStageIndices(phases, run.summary().get().initialTemperature().get(), run.expectedSingleAcquisitionTime().get(), run.settings().get()).expectedTotalCompletionTime();
      run.approxSecondsRemainingMutable().set(expectedTotalCompletionTime);
      run.runProgressMutable().set(0.0);
      // Connect to instrument (if not already connected)
      try {
        // mismatchResponse is the TOLERATE_OLD_PACKETS value given to the superclass, and comms
        // must be initialised here before comms() is used below; the run's id is copied from the
        // connection's initial data.
        connection = instrument.openComms(mismatchResponse);
        initialiseComms(connection.comms());
        run.id().set(connection.initialData().id());
      } catch (ITISNetworkConnectionException e) {
        notifications.add(new ConnectionNotification(Severity.ERROR, "Connection failed", e.error().toString()));
        run.revertToBeforeExecution(false);
        return;
      } catch (IOException e) {
        notifications.add(new ConnectionNotification(Severity.ERROR, "Instrument Connection Error", e.getMessage()));
        run.revertToBeforeExecution(false);
        return;
      }
      
      // The model check needs the initial data, so it can only run after a successful connect; a
      // rejected serial reverts the run just like a connection failure.
      if (!Real32Driver.isSerialTypeAcceptable(connection.initialData().id())) {
        notifications.add(new ConnectionNotification(Severity.ERROR, "Connection failed", "The instrument is not of the correct model/version."));
        run.revertToBeforeExecution(false);
        return;
      }
      
      // Show notification
      notifications.add(new NotificationDefault(Severity.INFO, "Instrument " + instrument.id().get() + ", ver. " + comms().version(), "Instrument serial is " + instrument.id().get() + ", firmware version is " + comms().version()));
      
      Target<Double> progressTarget = new Target<Double>(){

        @Override
        public void put(Double progress) {
          if (progress != null) {
            // Only reports that rise more than 0.01 above the last shown value become
            // notifications, e.g. with lastProgress 0.50 a report of 0.505 is dropped and 0.52 is
            // shown and stored.
            if (progress > lastProgress + 0.01) {
              notifications.add(new FirmWareNotification(Severity.INFO, "Firmware update progress", "Firmware update progress : " + progress, new DateTime(), new DateTime(), progress, true, false, false));
              lastProgress = progress;
            }
          }
        }};
      
      // Request start upload
      InputStream is = Real32Driver.firmwareStream();
      // The request carries the firmware stream, its size, the target path and the progress
      // target, so progress callbacks arrive through the anonymous target above.
      FileWriteRequest request = new FileWriteRequest(is, Real32Driver.firmwareStreamSize(), "/dev/mtdblock1", progressTarget);
      comms().requestFileWrite(request);
      
      // Wait until the transfer completes, fails, disconnects or times out
      long timeoutAllowed = 240000;
      // Two deadlines are fixed now: 240000 ms for the whole transfer and 30000 ms for the first
      // progress report.
      long timeToFinish = System.currentTimeMillis() + timeoutAllowed;
      long timeToStart = System.currentTimeMillis() + 30000;
      boolean running = true;
      // Polls about every 10 ms; each check only clears running, so several warnings can be logged
      // in one pass, and the loop also ends once the request leaves PENDING.
      while (running) {
        GeneralUtils.sleepUpTo(10);
        if (System.currentTimeMillis() > timeToFinish) {
          running = false;
          logger.warning("Overall timeout on file transfer");
        }
        // Start timeout only applies while no progress has been reported; after the first report
        // the idle check below takes over.
        if (!request.hasProgressed() && System.currentTimeMillis() > timeToStart) {
          running = false;
          logger.warning("Timeout waiting for file transfer start");
        }
        if (!comms().running()) {
          running = false;
          logger.warning("Comms disconnect waiting for file transfer start");
        }
        // Idle timeout: ends the wait when more than 240000 ms pass since the last reported
        // progress.
        if (request.hasProgressed()) {
          if (System.currentTimeMillis() - request.getLastProgressTime() > timeoutAllowed) {
            running = false;
            logger.warning("Timeout waiting for progress on file transfer");
          }
        }
        if (request.state() != FileWriteRequest.RequestState.PENDING) {
          running = false;
        }
      }
      // The state is read once after the loop; a request still PENDING falls through to the comms
      // checks to tell a closed link from a timeout.
      FileWriteRequest.RequestState state = request.state();
      if (state == FileWriteRequest.RequestState.SUCCEEDED) {
        notifications.add(new FirmWareNotification(Severity.INFO, "Firmware update done", "Firmware update done", new DateTime(), new DateTime(), 1.0, false, true, false));
      } else if (state == FileWriteRequest.RequestState.FAILED) {
        notifications.add(new FirmWareNotification(Severity.INFO, "Firmware update failed", "Firmware update failed", new DateTime(), new DateTime(), 1.0, false, false, true));
      } else if (!comms().running()) {
        notifications.add(new FirmWareNotification(Severity.INFO, "Firmware update failed", "Firmware update failed : comms closed", new DateTime(), new DateTime(), 1.0, false, false, true));
      } else {
        notifications.add(new FirmWareNotification(Severity.INFO, "Firmware update failed", "Firmware update failed : comms timeout", new DateTime(), new DateTime(), 1.0, false, false, true));
      }
    // Ensure we call end listeners
    } finally {
      // This block also runs after the early returns above, where the connection step may have
      // failed, which is why comms is checked for null before closing.
      run.markComplete();
      if (comms() != null) {
        comms().close();
      }
      callEndListeners();
      instrument.updateStatus(DeviceStatus.UNKNOWN);
    }
  }
  
}
