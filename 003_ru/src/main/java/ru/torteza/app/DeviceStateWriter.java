/*
 * Gives write access to DeviceState2's protected static fields by subclassing it. Each setter
 * replaces the shared value that DeviceState2's getters return to every caller.
 */
package ru.torteza.app;

import ru.torteza.hardware.device.print.Printer2;
import ru.torteza.srv.api.fiscalinfo.FiscalInfo;
import ru.torteza.srv.api.modem.ModemState;

public final class DeviceStateWriter extends DeviceState2 {
    public static void setPrinter(Printer2 newPrinter) {
        printer = newPrinter;
    }

    public static void setModemState(ModemState newModemState) {
        modemState = newModemState;
    }

    public static void setFiscalInfo(FiscalInfo newFiscalInfo) {
        fiscalInfo = newFiscalInfo;
    }
}
