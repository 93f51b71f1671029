/*
 * Registers the Zebra TTP 20x0 as a POS printer with a fixed description and descriptor. It builds
 * an Api for a serial or USB port and supplies a Searchable that probes ports for this model.
 */
package ru.torteza.hardware.pos.ttp2000;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

/**
 * Factory of Zebra TTP 20x0 printers
 */
public class Factory extends AbstractPosPrinterFactory {
    /**
     * The key "ttp2000" is the same one that Searchable passes to createDescriptor and that Api
     * passes to BaseApi.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos", "ttp2000", "Zebra TTP 20x0");
    /**
     * This is one shared constant whose values equal those of the TG2480 factories.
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
