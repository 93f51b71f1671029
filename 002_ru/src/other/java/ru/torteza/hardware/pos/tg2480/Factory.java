/*
 * Registers the TG2480 as a POS printer: it pairs a fixed device description and a hardware
 * descriptor with an Api built for either a serial or a USB port.
 */
package ru.torteza.hardware.pos.tg2480;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

/**
 * Factory for TG2480 printers
 */
public class Factory extends AbstractPosPrinterFactory {
    /**
     * The key "tg2480" is the same type string that Api passes to its superclass, so the two must
     * stay in step.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos", "tg2480", "Custom TG2480");
    /**
     * This descriptor is a single shared constant; its six numbers have the same values in the
     * TG2480H and TTP2000 factories.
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
        return new Api(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrtOptions options, Logger log) {
        return new Api(port, options, log);
    }

    @Override
    public PosPrinterDescriptor getDescriptor() {
        // The same instance is returned on every call.
        return DESCRIPTOR;
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }
}
