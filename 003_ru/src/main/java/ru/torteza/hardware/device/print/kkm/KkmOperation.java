package ru.torteza.hardware.device.print.kkm;

/**
 * Reports of a fiscal register that the queue runs on request
 */
public enum KkmOperation {
    FormReportX,
    FormReportZ,
    CloseReportZToMem,
    FormReportZMem
}
