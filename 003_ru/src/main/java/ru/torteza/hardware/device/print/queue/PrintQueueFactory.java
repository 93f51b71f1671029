/*
 * Only the exact string "FiscalServer" selects a FiscalPrinterQueue that stores under the
 * application home's "/data/" directory. Any other type, null included, gives a BasePrinterQueue,
 * and both get the printer before being returned.
 */
package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.hardware.device.print.queue.fserver.FiscalPrinterQueue;
import ru.torteza.system.util.PathUtils;

public final class PrintQueueFactory {

    public static PrintQueue create(Printer2 printer, String type){
        PrintQueue printQueue;
        if("FiscalServer".equals(type)){
            printQueue = new FiscalPrinterQueue(PathUtils.getAppHome() + "/data/");
        } else {
            printQueue = new BasePrinterQueue();
        }

        printQueue.setPrinter(printer);
        return printQueue;
    }
}
