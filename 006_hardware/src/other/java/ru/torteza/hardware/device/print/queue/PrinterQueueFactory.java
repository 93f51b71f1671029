/*
 * Chooses the queue implementation by type. Only the exact, case-sensitive "FiscalServer" gives a
 * FiscalPrinterQueue rooted at the application's data directory; any other value, including null,
 * gives a BasePrinterQueue. The printer is set before the queue is returned.
 */
package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.Printer;
import ru.torteza.hardware.device.print.queue.fiscal.FiscalPrinterQueue;
import ru.torteza.system.util.PathUtils;

public class PrinterQueueFactory {

    public static PrinterQueue createPrinterQueue(Printer printer, String type) {
        PrinterQueue pq = null;
        if ("FiscalServer".equals(type)) {
            pq = new FiscalPrinterQueue(PathUtils.getAppHome() + "/data/");
        } else {
            pq = new BasePrinterQueue();
        }
        pq.setPrinter(printer);

        return pq;
    }
}
