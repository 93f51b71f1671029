/*
 * Integer codes passed to ComepayApi: cut modes, report styles, operation codes accepted by
 * addOperation and document types accepted by openCheck.
 */
package ru.torteza.hardware.device.print.kkm.comepay;

public class ComepayConst {

    public static final int CUT_FULL = 0;
    public static final int CUT_PARTIAL = 1;

    public static final int REPORT_COMPACT = 0;
    public static final int REPORT_FULL = 1;

    /**
     * addOperation sends these values as the command code itself, so only 128..131 pass its check.
     */
    public static final int OPERATION_SALE = 128;
    public static final int OPERATION_PURCHASE = 129;
    public static final int OPERATION_SALE_RETURN = 130;
    public static final int OPERATION_PURCHASE_RETURN = 131;

    public static final int DOCUMENT_SALE = 0;
    public static final int DOCUMENT_PURCHASE = 1;
    public static final int DOCUMENT_SALE_RETURN = 2;
    public static final int DOCUMENT_PURCHASE_RETURN = 3;
    public static final int DOCUMENT_SALE_BY_VALIDATOR = 4;
}
