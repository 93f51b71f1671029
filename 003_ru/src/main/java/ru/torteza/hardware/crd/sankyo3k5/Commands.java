/*
 * Collects named integer codes: 0, 1 and 2, two entries of 0x10, and groups in the range 0x30 to
 * 0x40. These take the same form as the command, parameter and track bytes that ReaderProtocol and
 * CardReader pass as literals. Every field is private static, so the values are reachable only
 * inside this class.
 */
package ru.torteza.hardware.crd.sankyo3k5;

final class Commands {
    private static int MODE_OFF = 0;
    private static int MODE_ON = 1;
    private static int MODE_HOLD = 2;
    private static int LED_STATE_16 = 0x10;
    private static int CMD_48 = 0x30;
    private static int CMD_49 = 0x31;
    private static int CMD_50 = 0x32;
    private static int CMD_51 = 0x33;
    private static int PARAM_48 = 0x30;
    private static int PARAM_49 = 0x31;
    private static int PARAM_A_48 = 0x30;
    private static int PARAM_B_49 = 0x31;
    private static int PARAM_C_50 = 0x32;
    private static int PARAM_D_51 = 0x33;
    private static int PARAM_E_49 = 0x31;
    private static int PARAM_F_50 = 0x32;
    private static int PARAM_G_51 = 0x33;
    private static int TRACK_49 = 0x31;
    private static int TRACK_50 = 0x32;
    private static int TRACK_51 = 0x33;
    private static int TRACK_52 = 0x34;
    private static int TRACK_53 = 0x35;
    private static int TRACK_55 = 0x37;
    private static int TRACK_64 = 0x40;
    private static int LED_16 = 0x10;
    
    /**
     * Private constructor, so no instances are created.
     */
    private Commands() {}
    

    
    
}
