/*
 * Keeps a set of status listeners and pushes a device class and printer status to each one. Both
 * methods are private, so only code inside this class can register listeners or notify them.
 */
package ru.torteza.hardware.device.print.status;

import java.util.HashSet;
import java.util.Set;

import ru.torteza.hardware.device.DeviceClass;

public final class StatusNotifier {

    private final Set<StatusListener> observers = new HashSet<StatusListener>();

    private boolean addObserver(StatusListener observer) {
        // Null is rejected with false; a listener already present also returns false, because
        // HashSet.add leaves the set unchanged.
        if (observer == null) {
            return false;
        }

        return observers.add(observer);
    }

    private void notifyObservers(DeviceClass deviceClass, PrinterStatus printerStatus) {
        for (StatusListener observer : observers) {
            observer.update(deviceClass, printerStatus);
        }
    }

}
