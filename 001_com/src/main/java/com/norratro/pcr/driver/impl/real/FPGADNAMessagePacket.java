/*
 * Reads one 64-bit value, advancing the buffer position by eight bytes.
 */
package com.norratro.pcr.driver.impl.real;

import java.nio.ByteBuffer;

public class FPGADNAMessagePacket {

  public static long unmarshal(ByteBuffer buffer) {
	  return buffer.getLong();
  }
}
