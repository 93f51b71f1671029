/*
 * Byte codes and printed labels for the Iskra register: document types, payment types, presenter
 * flags, and the section and payment captions.
 */
package ru.torteza.hardware.device.print.kkm.iskra;

public class IskraConsts {

    public static final byte OK = 0; //код команды выполнена
    public static final byte DOC_TYPE_SALE = 0x00;
    public static final byte DOC_TYPE_SALE_RETURN = 0x01;
    public static final byte DOC_TYPE_RETURN = 0x02;
    public static final byte DOC_TYPE_PURCHASE = 0x04;
    public static final byte DOC_TYPE_PURCHASE_RETURN = 0x05;
    public static final byte CASH_TYPE_CASH = 0x00;
    public static final byte CASH_TYPE_CARD = 0x01;
    public static final String SECTION_01 = "ОПЕРАЦИИ";
    public static final String SECTION_02 = "КОМИССИЯ";
    public static final String PI_00 = "НАЛИЧНЫЕ:";
    public static final String PI_01 = "КАРТА СДАЧИ:";
    /**
     * Several presenter constants share the values 0x00 and 0x01, so each value only has meaning
     * alongside the parameter it is sent in.
     */
    public static final byte PRESENTER_GIVE = 0x01;
    public static final byte PRESENTER_TAKE = 0x00;
    public static final byte PRESENTER_USE = 0x00;
    public static final byte PRESENTER_NOT_USE = 0x01;
    public static final byte PRESENTER_SET = 0x00;
    public static final byte PRESENTER_EXEC = 0x01;
    public static final byte PRESENTER_RESET = 0x02;
}
