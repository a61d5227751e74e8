/*
 * Holds the integer packet type codes that incoming Packet.type() values are compared against with
 * ==, as Real32ExitCondition does. The values must stay distinct so that each comparison selects
 * only one branch.
 */
package com.norratro.pcr.driver.impl.real;

public class Real32Headers
{
   public static final int TEMPERATURE = 0x01;

   public static final int PROGRESS = 2;

   public static final int ABORT_COMPLETE = 3;

   public static final int ACQUISITION = 4;

   public static final int ACQUISITION_POS = 6;

   public static final int ACQUISITION_NEG = 7;

   /**
    * This is 82 or 0x52
    */
   public static final int LIGHT_SCAN_RESULT = 82;

   public static final int RAW_DATA_START = 90;

   public static final int RAW_DATA_END = 91;

   public static final int RAW_DATA = 92;

   public static final int DIAG_ECHO_RESPONSE = 321;

   public static final int FPGA_DNA = 500;

   public static final int INSTRUMENT_STATE = 9001;

   public static final int STR_MSG = 9999;

   public static final int BLOCK = 0x3E7;

   public static final int PREPARE_RESPONSE = 0x2711;
}
