/*
 * Keeps a set of printer-status observers and passes each status update, together with the
 * printer's device class, to every registered observer.
 */
package ru.torteza.hardware.device.print.status;

import java.util.HashSet;
import java.util.Set;

import ru.torteza.hardware.device.DeviceClass;

public class PrinterSubject {
    private final Set<PrinterStatusObserver> observers = new HashSet<>();

    /**
     * Null is refused with false, and a duplicate (by the observer's equals) is not added again
     * and also returns false.
     */
    public boolean addObserver(PrinterStatusObserver observer) {
        if (observer == null) {
            return false;
        }

        return observers.add(observer);
    }

    protected void notifyPrinterStatus(DeviceClass printClass, PrinterStatus status) {
        for (PrinterStatusObserver observer : observers) {
            observer.update(printClass, status);
        }
    }
}
