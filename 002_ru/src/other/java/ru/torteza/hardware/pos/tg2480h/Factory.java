/*
 * Registers the TG2480H as a POS printer, giving a fixed description and hardware descriptor and
 * building a barcode-capable Api for a serial or USB port.
 */
package ru.torteza.hardware.pos.tg2480h;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

/**
 * Factory of Custom TG2480H printers
 */
public class Factory extends AbstractPosPrinterFactory {
    /**
     * The key "tg2480h" must match the type string that Api passes to its superclass.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos", "tg2480h", "Custom TG2480H");
    /**
     * This is one shared constant, and its values equal those of the TG2480 factory.
     */
    public static final PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(
            3,
            50,
            80,
            80,
            1,
            2);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrtOptions options, Logger log) {
        // The serial and USB overloads build the same class and differ only in the port type.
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
