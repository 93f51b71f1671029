/*
 * Lists document kinds, each tied to the code passed to its constructor; codes don't follow
 * declaration order, e.g. RegChangeReport has ordinal 1 but code 0x0B.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

public enum FdType {
    RegReport(0x01),
    RegChangeReport(0x0B),
    OpenSessionReport(0x02),
    SettlementStatReport(0x15),
    Cheq(0x03),
    CorrectionCheq(0x1f),
    StrongBlank(0x04),
    StrongBlankCorrection(0x29),
    Zreport(0x05),
    CloseFsReport(0x06),
    OperConfirm(0x07);

    int code;

    FdType(int code) {
        this.code = code;
    }

    public final int getCode() {
        return code;
    }
}
