/*
 * Watches incoming packets for the run prepare response of type 10001 whose run ID matches the one
 * given at construction. On a match it keeps the response code, readable through getResponse, and
 * returns COMPLETE; every other packet gives CONTINUE.
 */
package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.ExitCondition;
import com.norratro.communications.Packet;

import java.nio.ByteBuffer;

/**
 * 
 * Exit condition applied to the correct response to a run start
 *
 */
public final class RunResponseExitCondition implements ExitCondition {
  private int response = 0;
  
  private final int runID;
  
  RunResponseExitCondition(int runID) {
    this.runID = runID;
  }
  
  @Override
  public ExitType exitOn(Packet p) {
    // run prepare response message type
    if (p.type() == 10001) {
      // The body is read as two ints in order, run ID first and response code second; reading them
      // in another order would swap the values.
      ByteBuffer data = p.data();
      int thisID = data.getInt();
      int response = data.getInt();
      Real32Runnable.logger.fine(">>>>> Got response, id " + p.type() + " (==" + 10001 + "), for run id " + thisID + "(expecting " + runID + "), response is " + response );
      // Responses for other run IDs are logged but ignored, leaving the stored response unchanged
      // and the wait going.
      if (thisID == runID) {
        this.response = response;
        return ExitType.COMPLETE;
      }
    }
    
    return ExitType.CONTINUE;
  }

  /**
   * @return the response
   */
  int getResponse() {
    return response;
  }
  
  
}
