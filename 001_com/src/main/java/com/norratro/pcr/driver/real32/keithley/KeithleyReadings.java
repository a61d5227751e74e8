/*
 * Bean wrapping one editable list property named "contents" of KeithleyReading, exposed through
 * contents() so callers can add to, read or replace it.
 */
package com.norratro.pcr.driver.real32.keithley;

import org.tornetro.bean.impl.BeanDefault;
import org.tornetro.properties.list.ListProp;

/**
 * List of Keithley readings
 * 
 */
public class KeithleyReadings extends BeanDefault {
  
  private final ListProp<KeithleyReading> contents = 
    editableList(KeithleyReading.class, "contents");

  public ListProp<KeithleyReading> contents() {
    return contents;
  }

}
