package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.ITISNetworkConnectionException;
import com.norratro.pcr.acquisition.AcquisitionIndex;
import com.norratro.pcr.acquisition.PerWellTarget;
import com.norratro.pcr.acquisition.fso.impl.FSOAcquisition;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.profile.Profile;
import com.norratro.pcr.profile.impl.ProfileUtils;
import com.norratro.pcr.temperature.TemperaturePoint;
import com.norratro.real32driver.InitialConnectionData;
import com.norratro.real32driver.Real32Instrument;

import java.io.IOException;

import org.tornetro.util.Target;

/**
 * Test the Real32 connection, checking to see if the correct instrument with the correct ID and a decent IP speed is found
 *
 */
public class Real32TestCommsRunnable extends Real32Runnable {

  /** Specify a timeout of 10s to establish connection; otherwise regard this attempt at a connection to have failed */
  protected static final long TEST_CONNECTION_TIMEOUT = 10000L;
  
  private final Target<Double> speedTarget;
  
  private final Target<String> errorTarget;
 
  /**
   * Create {@link Real32TestCommsRunnable}
   * 
   * @param run
   * @param temperatureTarget
   * @param notifications
   * @param profile
   * @param acquisitions
   * @param settings
   * @param instrument
   * @param speedTarget
   * @param errorTarget
   */
 public Real32TestCommsRunnable(Real32Run run, Target<TemperaturePoint> temperatureTarget, 
      Notifications notifications, Profile profile, 
      PerWellTarget<AcquisitionIndex, Iterable<FSOAcquisition>> acquisitions, Real32RunSettings settings, Real32Instrument instrument, 
      Target<Double> speedTarget, Target<String> errorTarget) {
    // DISCONNECT is passed so a firmware version mismatch ends the connection rather than being
    // tolerated during a test.
    super(run, temperatureTarget, notifications, profile, acquisitions, settings, instrument, Real32Instrument.VersionMismatchResponse.DISCONNECT);
    this.speedTarget = speedTarget;
    this.errorTarget = errorTarget;
  }

  /** 
   * @see java.lang.Runnable#run()
   */
  @Override
  public void run() {
    // The outer try exists only so the finally below runs even if the estimate or the connection
    // throws an unchecked exception.
    try {
      double expectedTotalCompletionTime = ProfileUtils.generateStageIndices(phases, run.summary().get().initialTemperature().get(), run.expectedSingleAcquisitionTime().get(), run.settings().get()).expectedTotalCompletionTime();
      run.approxSecondsRemainingMutable().set(expectedTotalCompletionTime);
      run.runProgressMutable().set(0.0);
      try {
        instrument.findYourSelf();
        
        // Check that the connected instrument has the expected ID
        InitialConnectionData connectionData = instrument.retrieveInitialData(TEST_CONNECTION_TIMEOUT);
        // A null expected ID fails the check outright, so a test never passes without a known
        // serial to compare against.
        if (instrument.id().get() == null || !instrument.id().get().equals(connectionData.id())) {
          throw new IOException("Expected instrument ID is " + instrument.id().get() + 
              " but connected to instrument " + connectionData.id());
        }
        
        // Perform connection speed test
        double speed = instrument.connectionSpeedTest(20000L);
        // Only reached when the ID matched and the speed test returned; any failure above goes to
        // errorTarget instead, so exactly one target is written per run.
        speedTarget.put(speed);
        
      // There was a network connection error
      } catch (ITISNetworkConnectionException e) {
        e.printStackTrace();
        // Errors go to errorTarget instead of a notification; a null message is passed on as is.
        errorTarget.put(e.getMessage());
      } catch (IOException e) {
        e.printStackTrace();
        errorTarget.put(e.getMessage());
      }
      
    // Ensure we call end listeners
    } finally {
      // End listeners fire before the run is marked complete, whether the test passed or failed.
      callEndListeners();
      run.markComplete();
    }
  }
  
}
