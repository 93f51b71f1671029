/*
 * Registers the Citizen CT-S2000 printer. It exposes a fixed description and descriptor and builds
 * a Cts2000Api for a serial or USB port, passing options and logger straight through.
 */
package ru.torteza.hardware.pos.cts2000;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {
    /**
     * "cts2000" is the id that PosPrinterSearch loads when a probed printer answers with model
     * byte 0x51.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos", "cts2000", "Citizen CT-S2000");
    /**
     * Differs from the cbm1000 and generic descriptors only in its last two arguments.
     */
    public static final PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(3, 50, 80, 80, 0, 2);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrintOptions options, Logger log) {
        return new Cts2000Api(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrintOptions options, Logger log) {
        return new Cts2000Api(port, options, log);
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
