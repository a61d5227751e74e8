package com.norratro.neroconf;

import java.util.Map;
import java.util.SortedMap;

/**
 * A device discovered by NeroConf, whose details may still be incomplete
 */
public class NeroDevice {
  // minimum time between queries to this device, in ms, so as not to hammer it;
  // at most INITIAL_QUERIES are sent after each update
  public static final long QUERY_INTERVAL = 2500;
  /**
   * Each update restores this many queries, each at least QUERY_INTERVAL apart, so about 25 s of
   * querying before giving up until the next update.
   */
  public static final int INITIAL_QUERIES = 10;
  
  public NeroDevice(String alias) {
    this.alias = alias;
  }
  
  private String alias = null;  // should never change
  private String server = null;
  private Integer port = null;
  private String address = null;
  private SortedMap<String, String> textMap = null;
  
  // to prevent hammering servers
  private int permittedQueries = 10;
  private Long lastQueryTime = null;

  
  synchronized void /* package only */ setServer(String server) {
    this.server = server;
    updated();
  }
  synchronized void /* package only */ setAddress(String address) {
    this.address = address;
    updated();
  }
  synchronized void /* package only */ setPort(Integer port) {
    this.port = port;
    updated();
  }
  /**
   * Clearing lastQueryTime lets the next stage query at once.
   */
  private void updated() {
    this.lastQueryTime = null;
    this.permittedQueries = INITIAL_QUERIES;
  }
  
  
  public synchronized String getAlias() {
    return alias;
  }

  public synchronized String getServer() {
    return server;
  }

  public synchronized String getAddress() {
    return address;
  }

  public synchronized Integer getPort() {
    return port;
  }
  
  
  
  
  /**
   * Returns whether you are allowed to query this device now;
   * this prevents hammering it too badly
   */
  synchronized boolean canQuery() {
    // Uses and records a query slot when it returns true, so call it only just before sending.
    if (this.permittedQueries > 0 &&
        (lastQueryTime == null || 
         // may have to wait for lastQueryTime
         (System.currentTimeMillis() - lastQueryTime > QUERY_INTERVAL))) {
      this.permittedQueries--;
      this.lastQueryTime = System.currentTimeMillis();
      return true;
    } else {
      return false;
    }
  }
  
  @Override
  public synchronized String toString() {
    String ret = "NeroDevice " + getAlias() + ", " + getServer() + ":" + getPort() + ", " + getAddress();
    if (textMap != null) {
      ret += ", TEXT[ ";
      for (Map.Entry<String, String> ent : textMap.entrySet()) {
        ret += "'" + ent.getKey() + "'='" + ent.getValue() + "' ";
      }
      ret += "]";
    }
    return ret;
  }
  
  /** Finds whether we have *all* the info yet - if there is a server but no address
   * this will NOT be triggered, making this state safe for requestors
   * @return true if we can convert into a DeviceInfo
   */
  public synchronized boolean isComplete() {
    // Requires the text map too, so a device with an address but no TXT record is never returned.
    return (getAlias() != null && getServer() != null && getAddress() != null && getPort() != null && getTextMap() != null);
  }

  /** Returns a DeviceInfo from this NeroDevice, or null if not complete()
   * @return 
   */
  public synchronized NeroConf.DeviceInfo asDeviceInfo() {
    if (isComplete()) {
      return new NeroConf.DeviceInfo(alias, server, address, port, textMap);
    } else {
      return null;
    }
  }

  public synchronized SortedMap<String, String> getTextMap() {
    return textMap;
  }

  public synchronized void setTextMap(SortedMap<String, String> textMap) {
    // Setting the text map does not call updated(), so it does not reset the query budget.
    this.textMap = textMap;
  }
  
}
