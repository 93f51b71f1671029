package ru.torteza.app;

import ru.torteza.application.ZReportCloseThread;
import ru.torteza.hardware.device.fiscal.AbstractFiscalDevice;
import ru.torteza.hardware.device.print.queue.BasePrinterQueue;
import ru.torteza.pos.PosDevice;

/**
 * Static registry of shared services. The getters are public, but the setters are package-private,
 * so only ru.torteza.app can install them (the Z report close thread's also HtmlMain's start). Each
 * value is null until set.
 */
public final class AppServices {
    private static ZReportCloseThread reportCloseThread;
    private static PosDevice pos;
    private static AbstractFiscalDevice fiscalController;
    private static BasePrinterQueue printerQueue;

    public static ZReportCloseThread getReportCloseThread() {
        return reportCloseThread;
    }

    public static void setReportCloseThread(ZReportCloseThread zReportCloseThread) {
        reportCloseThread = zReportCloseThread;
    }

    public static PosDevice getPos() {
        return pos;
    }

    static void setPos(PosDevice newPos) {
        pos = newPos;
    }

    public static AbstractFiscalDevice getFiscalController() {
        return fiscalController;
    }

    static void setFiscalController(AbstractFiscalDevice newFiscalController) {
        fiscalController = newFiscalController;
    }

    public static BasePrinterQueue getPrinterQueue() {
        return printerQueue;
    }

    static void setPrinterQueue(BasePrinterQueue basePrinterQueue) {
        printerQueue = basePrinterQueue;
    }
}
