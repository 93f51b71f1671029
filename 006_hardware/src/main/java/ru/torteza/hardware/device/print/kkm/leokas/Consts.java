/*
 * Numeric codes passed to the device API: the default user, password, program password and drive
 * numbers, two tax identifiers, and the type codes that tag each recipient data field.
 */
package ru.torteza.hardware.device.print.kkm.leokas;

public class Consts {

    /**
     * User and operations constants
     */
    public static final int DEFAULT_USER_ID = 1;
    public static final int DEFAULT_PASSWORD = 1;
    public static final int DEFAULT_PROG_PASSWORD = 0;
    public static final int DEFAULT_DRIVE = 0;

    public static final int TAX_ID_NDS_0 = 0;
    public static final int TAX_ID_NDS_20 = 1;

    /**
     * Recepient codes
     */
    public static final int RECEPIENT_PAYMENT_PURPOSE = 2;
    public static final int RECEPIENT_PAYER_NAME = 3;
    public static final int RECEPIENT_OPERATION_NUMBER = 7;
    public static final int RECEPIENT_OPERATOR_SYSTEM = 8;
    public static final int RECEPIENT_OPERATION_SYSTEM_NUMBER = 9;
    public static final int RECEPIENT_OPERATION_NAME = 12;

}
