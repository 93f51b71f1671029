/*
 * Enumerates document kinds, each paired with a fixed integer code that getCode returns.
 */
package ru.torteza.hardware.device.print.kkm.tfa;

public enum FdType {
    RegReport(1),
    /**
     * Each variant's code is its base code times ten plus one, so RegReport's 1 becomes 11 here.
     */
    RegChangeReport(11),
    OpenSessionReport(2),
    SettlementStatReport(21),
    Cheq(3),
    CorrectionCheq(31),
    StrongBlank(4),
    StrongBlankCorrection(41),
    Zreport(5),
    CloseFsReport(6),
    OperConfirm(7);

    int code;

    private FdType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }


}
