/*
 * Reports whether a device is available and whether it has an error.
 */
package ru.torteza.hardware.device.print.kkm;

public interface KkmStatusQuery {

    boolean isAvailable();

    boolean hasError();
}
