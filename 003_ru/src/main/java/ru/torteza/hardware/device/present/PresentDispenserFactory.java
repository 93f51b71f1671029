/*
 * Creates a PresentDispenser only for the type name leader, in any letter case. A null type, null
 * options or any other name gives null rather than an exception.
 */
package ru.torteza.hardware.device.present;

import ru.torteza.hardware.device.DeviceInfoConsumer;

public final class PresentDispenserFactory {
    public static PresentDispenser create(String type, PresentDispenserOptions options, NetworkOptions networkOptions, PresentStatusListener statusListener, DeviceInfoConsumer infoListener) {
        if (type == null || options == null) {
            return null;
        }
        if ("leader".equalsIgnoreCase(type)) {
            // Null listeners still throw NullPointerException from the constructor.
            return new PresentDispenser(options, networkOptions, statusListener, infoListener);
        }
        return null;
    }
}
