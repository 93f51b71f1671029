/*
 * A device that takes a print job as its status listener and reports a numeric device type.
 */
package ru.torteza.hdw.dev.printer;

import ru.torteza.hdw.base.Device;
import ru.torteza.hdw.dev.printer.job.PrintJob;

public interface ListenablePrinter extends Device {
    void setStatusListener(PrintJob job);
    short getDeviceType();
}
