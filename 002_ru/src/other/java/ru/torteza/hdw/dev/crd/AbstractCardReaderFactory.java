/*
 * Base for card reader lookup factories whose accessors return null by default; a subclass
 * overrides the one it supports, and CardReaderFactory treats null as unsupported.
 */
package ru.torteza.hdw.dev.crd;

import ru.torteza.hardware.lookup.DeviceFactory;

public abstract class AbstractCardReaderFactory implements DeviceFactory {

    public SerialCardReaderFactory getSerialFactory() {
        return null;
    }

    public HIDCardReaderFactory getHIDFactory() {
        return null;
    }
}
