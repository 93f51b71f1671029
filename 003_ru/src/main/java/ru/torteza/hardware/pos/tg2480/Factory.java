/*
 * Registers a printer driver by exposing a fixed device description and capability descriptor, and
 * by constructing a Tg2480Printer for a serial or USB port with the caller's options and logger.
 * Each createApi call builds a new printer, while both static constants are shared.
 */
package ru.torteza.hardware.pos.tg2480;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

/**
 * Драйвер принтера Custom TG2480
 */
public class Factory extends AbstractPosPrinterFactory {
    final public static DeviceDescription DESCRIPTION = new DeviceDescription("pos", "tg2480", "Custom TG2480");
    /**
     * Differs from the nanoptix and ppu700 descriptors only in the last two arguments, which are 1
     * and 2 instead of 0 and 1.
     */
    final public static PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(3, 50, 80, 80, 1, 2);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrintOptions options, Logger log) {
        return new Tg2480Printer(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrintOptions options, Logger log) {
        return new Tg2480Printer(port, options, log);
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
