/*
 * Numeric codes for unit types, device ids, routing, payout, calibration and option settings used
 * with the essp classes.
 */
package ru.torteza.hdw.proto.essp;

public class Consts {
    public static final int UNIT_VALIDATOR = 0x00;
    public static final int UNIT_HOPPER = 0x03;
    public static final int UNIT_PAYOUT = 0x06;

    /**
     * ID_NV200 and ID_SMART_PAYOUT both equal 0x00 and can't be told apart by value.
     */
    public static final int ID_NV200 = 0x00;
    public static final int ID_SMART_PAYOUT = 0x00;
    public static final int ID_SMART_HOPPER = 0x10;

    public static final int ROUTE_TO_PAYOUT = 0x00;
    public static final int ROUTE_TO_CASHBOX = 0x01;
    public static final int PAYOUT_TEST = 0x19;
    public static final int PAYOUT_AMOUNT = 0x58;
    public static final int CALIBRATION_AUTO = 0x00;
    public static final int CALIBRATION_CMD = 0x01;
    /**
     * The nonzero OPTION values use separate bits 0x01, 0x02 and 0x04; for example 0x01|0x02|0x04
     * gives 0x07.
     */
    public static final int OPTION_PAYMODE_FREE = 0x01;
    public static final int OPTION_PAYMODE_SPLIT_BY_HIGEST = 0x00;
    public static final int OPTION_LEVEL_CHECK_DISABLED = 0x00;
    public static final int OPTION_LEVEL_CHECK_ENABLED = 0x02;
    public static final int OPTION_MOTOR_SPEED_LOW = 0x00;
    public static final int OPTION_MOTOR_SPEED_HIGHT = 0x04;
}
