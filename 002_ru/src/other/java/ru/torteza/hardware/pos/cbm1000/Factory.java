/*
 * Registers the cbm1000 printer. Both createApi overloads build a cbm1000 Api on the given serial
 * or USB port. The two shared constants are the device description and the layout descriptor that
 * the getters return for every call.
 */
package ru.torteza.hardware.pos.cbm1000;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos", "cbm1000", "CBM 1000");
    /**
     * One descriptor instance is shared by all callers. Its six numbers go unchanged into
     * PosPrinterDescriptor and match the generic factory's values; they differ from the cts2000
     * descriptor only in the last two.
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
}
