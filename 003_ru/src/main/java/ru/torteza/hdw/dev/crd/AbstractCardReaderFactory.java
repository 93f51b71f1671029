/*
 * Supplies serial and HID sub-factories; both return null unless overridden, and
 * CardReaders.createSerial treats null as unsupported.
 */
package ru.torteza.hdw.dev.crd;

import ru.torteza.hardware.lookup.DeviceFactory;

public abstract class AbstractCardReaderFactory
        implements DeviceFactory {

    public SerialCardReaderFactory getSerialFactory() {
        return null;
    }

    public HidCardReaderFactory getHIDFactory() {
        return null;
    }

}
