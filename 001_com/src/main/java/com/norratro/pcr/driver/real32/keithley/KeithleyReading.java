/*
 * Immutable value holding one timestamped pair of readings for Peltier channels A and B, with
 * toString labelling the time in seconds and both readings in ohms.
 */
package com.norratro.pcr.driver.real32.keithley;

/**
 * Temperature reading from Keithley
 * 
 */
public class KeithleyReading {
  
  private final double time;
  
  private final double peltierAReading;
  
  private final double peltierBReading;
  
  public KeithleyReading(double time, double peltierAReading, double peltierBReading) {
    this.time = time;
    this.peltierAReading = peltierAReading;
    this.peltierBReading = peltierBReading;
  }
  
  /** Time reading was started from start of file in seconds */
  public double time() {
    return time;
  }
  
  public double peltierAReading() {
    return peltierAReading;
  }
  
  public double peltierBReading() {
    return peltierBReading;
  }
  
  /**
   * Example: time 1.5, A 1000, B 1200 gives "Keithley Reading time 1.5s, peltier A 1000.0 ohms,
   * peltier B 1200.0 ohms".
   */
  public String toString() {
    StringBuilder ret = new StringBuilder();
    ret.append("Keithley Reading time ");
    ret.append(time());
    ret.append("s, peltier A ");
    ret.append(peltierAReading());
    ret.append(" ohms, peltier B ");
    ret.append(peltierBReading());
    ret.append(" ohms");
    return ret.toString();
  }
  

}
