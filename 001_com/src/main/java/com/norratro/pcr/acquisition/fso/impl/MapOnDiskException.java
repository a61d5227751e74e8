/*
 * Checked exception for failures connecting to or setting up the map's database.
 */
package com.norratro.pcr.acquisition.fso.impl;

public class MapOnDiskException extends Exception {
  public MapOnDiskException(String msg, Throwable e) {
    super(msg, e);
  }
  
  public MapOnDiskException(String msg) {
    super(msg);
  }
}
