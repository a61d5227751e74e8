/*
 * Defines the 32-bit command codes exchanged with the MyGo Server, each built by OR-ing a
 * component ID in the upper 16 bits with a message number in the low bits. The codes are plain
 * constants with no behaviour, so callers compare or send the int values directly. For example,
 * OPTICS_I2C is 0x00010000 | 0x02 = 0x00010002, while DIAG_STAGE is 0x00030000 | 0x01 =
 * 0x00030001.
 */
package com.norratro.pcr.driver.impl.real;

/**
 * component ID's used to communicate with the MyGo Server. These appear as a prefix to all
 * commands to/from the MyGo Server
 *
 */
public class MyGoComponents {
    /**
     * Component IDs step by 0x00010000, so each sits entirely above the low 16 bits that carry the
     * message number. A code's component can be recovered by masking with 0xFFFF0000 and its
     * message number by masking with 0xFFFF.
     */
    public static final int CID_SYSTEM = 0x00000000;
    public static final int CID_OPTICS = 0x00010000;
    public static final int CID_RUN    = 0x00020000;
    public static final int CID_DIAG   = 0x00030000;
    public static final int CID_LED   = 0x00040000;

    //system messages
    public static final int SYS_RESET_TIME            = CID_SYSTEM | 0x00;
    public static final int SYS_FPGA_WR4              = CID_SYSTEM | 0x01;
    public static final int SYS_FPGA_WR2              = CID_SYSTEM | 0x02;
    public static final int SYS_FPGA_WR0              = CID_SYSTEM | 0x03;
    public static final int SYS_FPGA_DNA              = CID_SYSTEM | 0x04;
    public static final int SYS_FPGA_WRITE_MCU_REGISTER = CID_SYSTEM | 0x05;

    /**
     * Message numbers restart at 0x00 within each component, so DIAG_START, RUN_ADD_STAGE and
     * SYS_RESET_TIME share low bits and differ only in the component prefix.
     */
    public static final int DIAG_START                 = CID_DIAG | 0x00;
    public static final int DIAG_STAGE                 = CID_DIAG | 0x01;
    public static final int DIAG_STOP                  = CID_DIAG | 0x02;
    public static final int DIAG_PWM                   = CID_DIAG | 0x03;
    public static final int DIAG_WD                    = CID_DIAG | 0x04;
    public static final int DIAG_PID                   = CID_DIAG | 0x05;
    public static final int DIAG_LID                   = CID_DIAG | 0x06;
    public static final int DIAG_EN                    = CID_DIAG | 0x07;
    public static final int DIAG_DIS                   = CID_DIAG | 0x08;
    public static final int DIAG_ECHO_REQUEST          = CID_DIAG | 0x09;

    /**
     * Optics message numbers begin at 0x01 and skip 0x0F, so no optics code here has either of
     * those low values.
     */
    public static final int OPTICS_LIGHT_COUNT    = CID_OPTICS | 0x01;
    public static final int OPTICS_I2C                = CID_OPTICS | 0x02;
    public static final int OPTICS_EXTRACT            = CID_OPTICS | 0x03;
    public static final int OPTICS_NOEXTRACT      = CID_OPTICS | 0x04;
    public static final int OPTICS_CONTINUOUS         = CID_OPTICS | 0x05;
    public static final int OPTICS_NOCONTINUOUS       = CID_OPTICS | 0x06;
    public static final int OPTICS_TRIGGER            = CID_OPTICS | 0x07;
    public static final int OPTICS_CLOCK_SETTING      = CID_OPTICS | 0x08;
    public static final int OPTICS_HOTPIXEL_THRESHOLD = CID_OPTICS | 0x09;
    public static final int OPTICS_INTEGRATION_TIME   = CID_OPTICS | 0x0A;
    public static final int OPTICS_USEDEXCITATION     = CID_OPTICS | 0x0B;
    public static final int OPTICS_NORMAL_GAIN 			= CID_OPTICS | 0x0C;
    public static final int OPTICS_LASER_A_TIME 		= CID_OPTICS | 0x0D;
    public static final int OPTICS_LASER_B_TIME 		= CID_OPTICS | 0x0E;
    public static final int OPTICS_NORMAL_ACQUISITIONS 	= CID_OPTICS | 0x10;
    public static final int OPTICS_SEPARATE_POS_NEG_ACQUISITIONS 	= CID_OPTICS | 0x11;
    public static final int OPTICS_USEDEXCITATIONBYLAYER = CID_OPTICS | 0x12;
    public static final int OPTICS_DARK_MODULO = CID_OPTICS | 0x13;
    public static final int OPTICS_CONTINUOUS_DARK_MODULO = CID_OPTICS | 0x14;

    /**
     * END_OF_PROFILE carries the RUN component prefix even though its name has no RUN_ prefix.
     */
    public static final int RUN_ADD_STAGE       = CID_RUN | 0x00;
    public static final int END_OF_PROFILE      = CID_RUN | 0x01;
    public static final int RUN_ABORT
        = CID_RUN | 0x02;
    public static final int RUN_START           = CID_RUN | 0x03;
    public static final int RUN_PREPARE         = CID_RUN | 0x04;
    public static final int RUN_SET_HOLD_ACQUISITION_COUNT = CID_RUN | 0x05;
    public static final int RUN_START_LIGHT_CALIBRATION = CID_RUN | 0x06;
    public static final int RUN_LIGHT_SCAN_GOAL 		= CID_RUN | 0x07;
    public static final int RUN_TERMINATE_HOLD          = CID_RUN | 0x08;
    public static final int RUN_DISABLE_HOT_START_PREHEAT_BLOCK = CID_RUN | 0x09;
    public static final int RUN_SET_HOLD_ACQUISITION_COUNT_BY_LAYER = CID_RUN | 0x0A;

    /**
     * The LED component has a single message, at number 0x00.
     */
    public static final int LED_OVERRIDE		= CID_LED | 0x00;

}
