package com.norratro.pcr.driver.impl.real;

import com.norratro.communications.PayloadAllVersions;

import java.nio.ByteBuffer;

/**
 * 
 * Message to hold acquisitions (stop them from being offered)
 *
 */
public class SetHoldAcquisitionCountPayload extends PayloadAllVersions {
  /**
   * Sent as a single 4-byte int with no range check, so a negative count is passed on unchanged.
   */
  int count;
  
  /**
   * @param count is the number of fluorescence acquisitions to hold
   */
  public SetHoldAcquisitionCountPayload(int count) {
    this.count = count;
  }

  /** 
   * @see com.norratro.communications.PayloadAllVersions#marshal(java.nio.ByteBuffer)
   */
  @Override
  public void marshal(ByteBuffer data) {
    data.putInt(count);
  }
  /**
   * @see com.norratro.communications.Payload#type()
   */
  @Override
  public int type() {
    // set held acquisition count message type
    return 131077;
  }

}
