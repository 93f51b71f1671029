package ru.torteza.hardware.device.print.kkm.leokas;

public enum ReportType {

    X(0),
    Z(1),
    /** протокол Z с записью в память*/
    ZReportToMem(0x10),
    /** протокол Z с выводом из памяти */
    ZReportFromMem(0x11),
    /** отчёт за день продаж */
    DaySales(2),
    KkmConf(5),
    CloseBankDay(6);

    /**
     * The codes are not sequential, so use getCode, not ordinal(). ZReportToMem is 0x10 = 16.
     */
    private final int code;

    private ReportType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }

}
