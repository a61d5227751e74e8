package com.norratro.pcr.driver.real32.keithley;

/**
 * Receives Keithley readings and states which scan positions hold each Peltier channel.
 */
public interface KeithleyListener {

  public void reading(KeithleyReading reading);
  
  /** Position of Peltier A channel in reading scans */
  public int peltierAChannel();
  /** Position of Peltier B channel in reading scans */
  public int peltierBChannel();
}
