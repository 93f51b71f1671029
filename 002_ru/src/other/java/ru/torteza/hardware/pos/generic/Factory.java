/*
 * Registers the generic printer type and also supplies the Searchable that probes serial and USB
 * ports for known models. The createApi overloads build a generic Api on the given port. The two
 * shared constants are the description and the layout descriptor that the getters return.
 */
package ru.torteza.hardware.pos.generic;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos", "generic", "GENERIC");
    /**
     * Holds the same six values as the cbm1000 descriptor.
     */
    public static final PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(3, 50, 80, 80, 1, 0);

    @Override
    public PosPrinterApi createApi(final SerialPort port, final PosPrtOptions options, final Logger log) {
        return new Api(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(final UsbPort port, final PosPrtOptions options, final Logger log) {
        return new Api(port, options, log);
    }

    @Override
    public PosPrinterDescriptor getDescriptor() {
        return DESCRIPTOR;
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }

    @Override
    public Searchable createSearchable() {
        return new Searchable();
    }
}
