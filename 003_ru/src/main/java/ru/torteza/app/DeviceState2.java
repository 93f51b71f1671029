/*
 * Holds the latest printer, modem state and fiscal info as static fields. Anyone can read them
 * here, and only the DeviceStateWriter subclass writes them.
 */
package ru.torteza.app;

import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.modem.ModemState;

public class DeviceState2 {
    protected static Printer2 printer;
    /**
     * volatile, so a value set on one thread is seen by readers on other threads without locking.
     */
    protected static volatile ModemState modemState;
    protected static volatile FiscalInfo fiscalInfo;

    public static Printer2 getPrinter() {
        return printer;
    }

    public static ModemState getModemState() {
        return modemState;
    }

    public static FiscalInfo getFiscalInfo() {
        return fiscalInfo;
    }
}
