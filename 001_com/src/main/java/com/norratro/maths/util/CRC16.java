package com.norratro.maths.util;

/**
 * CRC16 (CCITT polynomial 0x1021, initial value 0xFFFF) checksums embedded in 5 byte serials.
 * 
 * The serial is held in the low 40 bits of a long, most significant byte first (as the 10 hex
 * digits read): bytes 0 to 2 are the payload, bytes 3 and 4 the CRC16 of the payload.
 */
public class CRC16 {
  
  /** Number of bytes of a serial */
  private static final int ALL_BYTES = 5;
  
  /** Number of payload bytes of a serial, the rest is the checksum */
  private static final int PAYLOAD_BYTES = 3;
  
  /**
   * The 5 bytes of a serial, most significant first
   * 
   * @param serial
   * @return 
   */
  public static byte[] allBytes(long serial) {
    byte[] bytes = new byte[ALL_BYTES];
    for (int i = 0; i < ALL_BYTES; i++) {
      // Byte 0 takes bits 32 to 39; the cast drops everything above bit 39.
      bytes[i] = (byte) (serial >>> (8 * (ALL_BYTES - 1 - i)));
    }
    return bytes;
  }
  
  /**
   * The 3 payload bytes of a serial (the first 3 of allBytes)
   * 
   * @param serial
   * @return 
   */
  public static byte[] payloadBytes(long serial) {
    byte[] payload = new byte[PAYLOAD_BYTES];
    System.arraycopy(allBytes(serial), 0, payload, 0, PAYLOAD_BYTES);
    return payload;
  }
  
  /**
   * Inverse of allBytes: the serial made of the 5 given bytes, most significant first
   * 
   * @param bytes
   * @return 
   */
  public static long allBytesToLong(byte[] bytes) {
    long serial = 0;
    for (int i = 0; i < ALL_BYTES; i++) {
      // Masking stops a negative byte from sign-extending over the higher bytes; only the first 5
      // bytes are read.
      serial = (serial << 8) | (bytes[i] & 0xFF);
    }
    return serial;
  }
  
  /**
   * Replaces the checksum bytes of the serial by the CRC16 of its payload
   * 
   * @param serial
   * @return the serial with a valid checksum
   */
  public static long setChecksumBytes(long serial) {
    byte[] bytes = allBytes(serial);
    int crc = crc16(payloadBytes(serial));
    // High byte first, so the CRC reads as the last 4 hex digits.
    bytes[PAYLOAD_BYTES] = (byte) (crc >> 8);
    bytes[PAYLOAD_BYTES + 1] = (byte) crc;
    return allBytesToLong(bytes);
  }
  
  /**
   * Whether the serial fits in 5 bytes and its checksum bytes hold the CRC16 of its payload
   * 
   * @param serial
   * @return 
   */
  public static boolean isNumeric5byteSerialCRC16ed(long serial) {
    // 1L << 40 is the first value that needs a sixth byte.
    if (serial < 0 || serial >= (1L << (8 * ALL_BYTES))) {
      return false;
    }
    return setChecksumBytes(serial) == serial;
  }
  
  /** CRC16 of the bytes, MSB first, polynomial 0x1021, initial value 0xFFFF, no final xor */
  private static int crc16(byte[] bytes) {
    int crc = 0xFFFF;
    for (byte b : bytes) {
      crc ^= (b & 0xFF) << 8;
      for (int bit = 0; bit < 8; bit++) {
        // Bits above 15 pile up in the int but never reach the test of bit 15, and the return
        // masks them off.
        crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
      }
    }
    return crc & 0xFFFF;
  }
}
