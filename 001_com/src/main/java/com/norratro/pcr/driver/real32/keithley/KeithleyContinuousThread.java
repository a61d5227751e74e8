package com.norratro.pcr.driver.real32.keithley;

import com.norratro.keithley.KeithleyComms;
import com.norratro.keithley.Reading;
import com.norratro.pcr.notification.Notifications;
import com.norratro.pcr.notification.impl.ErrorNotification;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.tornetro.util.GeneralUtils;
import org.tornetro.view.info.Severity;

/**
 * Polls for fresh data on the Keithley continuously, adding readings to the given list
 * 
 */
public class KeithleyContinuousThread extends Thread {
  
  private static final Logger logger = GeneralUtils.logger(KeithleyContinuousThread.class);
  
  /**
   * Guarded by stopLock; read and written only while holding it.
   */
  private boolean stopValue = false;
  
  private Object stopLock = new Object();
  
  private final KeithleyComms comms;
  
  private final KeithleyReadings readings;
  
  /**
   * Stays at -1 until startAt is called; no readings are taken while it is negative.
   */
  private final AtomicLong startTime = new AtomicLong(-1);
  
  private final Notifications notifications;
  
  /** Max interval between successive readings in seconds */
  private final double maxInterval = 1.5;
  
  /** Maximum resistance, used to help determine range. */
  private final double maxResistance;
  
  /** Where to start counting from for keithley time, to avoid large numbers */
  private double keithleyTimeStart = -1;
  
  public KeithleyContinuousThread(
      KeithleyComms comms,
      KeithleyReadings readings,
      Notifications notifications,
      double maxResistance) {
    this.comms = comms;
    this.readings = readings;
    this.notifications = notifications;
    this.maxResistance = maxResistance;
  }
  
  private boolean shouldStop() {
    synchronized(stopLock) {
      return stopValue;
    }
  }
  
  /**
   * This is the thread's run method.
   */
  public void run() {
    // Time of the previous reading relative to keithleyTimeStart; -1 means no reading yet.
    double previousTime = -1;
    // Prepare for reading, providing the maximum resistance to select the range
    try {
      // A failure here is reported but the loop still runs, so later reads report their own
      // errors.
      comms.prepareFrontPanelThermistorContinuous(2, false, maxResistance);
    } catch (IOException e) {
      logger.log(Level.WARNING, "Keithley logging comms error", e);
      notifications.add(new ErrorNotification(
          Severity.ERROR,
          "Keithley logging comms error",
          e.getMessage()));
    }
    while(!shouldStop()) {      
      try {
        // Only read if the start time has been set
        if(startTime.get() >= 0) {
          Reading rd = comms.dataFreshReading();          
          // The first reading's device time becomes zero, so stored times start at 0 instead of
          // the device's raw clock.
          if(keithleyTimeStart < 0) {
            keithleyTimeStart = rd.getTime();
          }
          // Calculate reading to store in our format
          // Thermistor values are just the latest value as we have no second
          // sampling.
          double newTime = rd.getTime();
          double resistance = rd.getValue();
          double time = newTime - keithleyTimeStart;
          double interval = time - previousTime;
          // The first reading has time 0, so the gap check only starts from the third reading;
          // e.g. times 0.0, 1.0, 3.0 give a 2.0s gap, reported as above 1.5s.
          if(previousTime > 0) {
            if(interval > maxInterval) {
              String msg = "Gap in Keithley readings of " + interval + "s, ending at " + 
                  time;
              notifications.add(new ErrorNotification(
                  Severity.ERROR,
                  msg,
                  msg + ", maximum permitted is " + maxInterval + "s."));
            }
          }
          previousTime = time;
          // Add if not about to stop
          // Note shouldStop isn't used as this requires another lock
          KeithleyReading reading = new KeithleyReading(time, resistance, resistance);        
          // Checking stopValue under the same lock as stopSoon means no reading is added once
          // stopSoon has returned.
          synchronized(stopLock) {
            if(!stopValue) {
              readings.contents().add(reading);
            }
          }        
        }
      } catch (IOException e) {
        logger.log(Level.WARNING, "Keithley logging comms error", e);
        notifications.add(new ErrorNotification(
            Severity.ERROR,
            "Keithley logging comms error",
            e.getMessage()));
      }
    }
    try {
      // The comms are closed by this thread after the loop, so callers stop it with stopSoon
      // rather than closing comms themselves.
      comms.close();
    } catch (IOException e) {
      logger.log(Level.WARNING, "Keithley comms close error", e);
      notifications.add(new ErrorNotification(
          Severity.ERROR,
          "Keithley comms close error",
          e.getMessage()));
    }
  }
  
  /**
   * Prepare to start returning readings from file start
   */
  public void startAt(long fileStartTime) {
    // Only the first call takes effect; later calls leave the start time unchanged.
    startTime.compareAndSet(-1, fileStartTime);
  }
  
  public void stopSoon() {
    synchronized(stopLock) {
      stopValue = true;
    }
  }
  
}
