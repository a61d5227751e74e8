/*
 * Builds the run prepare request sent to the instrument, carrying only a run ID written as one
 * int. errorDescription turns the negative response codes the instrument can answer with into
 * user-facing text. The matching response is picked out of incoming packets by
 * RunResponseExitCondition, which compares the returned run ID with this one.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.PayloadAllVersions;

import java.nio.ByteBuffer;

/**
 * 
 * PCR run prepare
 *
 */
public class RunPreparePayload extends PayloadAllVersions {
  int runID;
  
  /**
   * Negative codes are failure reasons and 0 is success; errorDescription only has text for the
   * negative ones.
   */
  public static final int RUN_PREPARE_RESPONSE_NOT_IDLE = -1;
  public static final int RUN_PREPARE_RESPONSE_NOT_LOADED = -2;
  public static final int RUN_PREPARE_RESPONSE_FAILED_SAFE = -3;
  public static final int RUN_PREPARE_RESPONSE_NOT_READY = -4;
  public static final int RUN_PREPARE_RESPONSE_OFFERING_DISPOSABLE = -5;
  public static final int RUN_PREPARE_RESPONSE_SUCCESS = 0;
  
  /**
   * Describe the response type in a string
   * 
   * @param responseType
   */
  public static final String errorDescription(int responseType) {
    // Checked one by one against the constants; any code without a match, 0 included, falls
    // through to "Unknown error".
    if (responseType == RUN_PREPARE_RESPONSE_NOT_IDLE) {
      return "Instrument is already running";
    }
    if (responseType == RUN_PREPARE_RESPONSE_NOT_LOADED) {
      return "No tubes loaded";
    }
    if (responseType == RUN_PREPARE_RESPONSE_FAILED_SAFE) {
      return "Instrument has had a hardware error, and is in fail-safe mode";
    }
    if (responseType == RUN_PREPARE_RESPONSE_NOT_READY) {
      return "Instrument is not yet ready to run";
    }
    if (responseType == RUN_PREPARE_RESPONSE_OFFERING_DISPOSABLE) {
      return "Instrument has finished a run, and is waiting for tubes to be removed";
    }
    return "Unknown error";
  }
  
  /**
   * Create the payload
   * @param runID
   */
  public RunPreparePayload(int runID) {
    this.runID = runID;
  }

  /**
   * @see com.norratro.communications.PayloadAllVersions#marshal(java.nio.ByteBuffer)
   */
  @Override
  public void marshal(ByteBuffer data) {
    // The payload body is just the run ID as a 4-byte int written at the buffer's current
    // position.
    data.putInt(runID);
  }
  
  /**
   * @see com.norratro.communications.Payload#type()
   */
  @Override
  public int type() {
    // prepare run request message type
    return 131076;
  }

}
