/*
 * Behaves as NullPrinter, except that the status reports code -7 instead of 0 and
 * getPrinterInfoApi returns null.
 */
package ru.torteza.hardware.pos.stub;

import ru.torteza.hdw.dev.printer.pos.PrinterInfoApi;
import ru.torteza.hdw.dev.printer.pos.PosStatus;

final class MalfunctionPrinter extends NullPrinter {

    @Override
    public final PosStatus getStatusApi() {
        return new PosStatus(-7, 0);
    }

    @Override
    public final PrinterInfoApi getPrinterInfoApi() {
        return null;
    }
}
