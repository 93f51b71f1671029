/*
 * Registers this printer driver for lookup. It supplies a fixed device description and descriptor,
 * and builds a new Api for each serial or USB port it is given, passing options and logger through
 * unchanged.
 */
package ru.torteza.hardware.pos.nanoptix;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {

    public static final DeviceDescription DESCRIPTION
            = new DeviceDescription("pos", "nanoptix", "Nanoptix");

    /**
     * Every getDescriptor call returns this one shared instance; its values are the same as the
     * ppu700 factory's descriptor.
     */
    public static final PosPrinterDescriptor DESCRIPTOR
            = new PosPrinterDescriptor(0x03, 50, 80, 80, 0, 1);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrtOptions options, Logger log) {
        return new Api(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrtOptions options, Logger log) {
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
}
