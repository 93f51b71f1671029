/*
 * Registers a printer driver with the factory base class by publishing a fixed device description
 * and capability descriptor, and building a new NanoptixPrinter for either a serial or a USB port.
 * The print options and logger are passed straight through. No parallel-port overload is declared
 * here, unlike the stub factories.
 */
package ru.torteza.hardware.pos.nanoptix;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

/**
 * Драйвер для принтера Nanoptix
 */
public class Factory extends AbstractPosPrinterFactory {

    final public static DeviceDescription DESCRIPTION = new DeviceDescription("pos", "nanoptix", "Nanoptix");
    /**
     * A single static instance is returned by every getDescriptor call, and its numeric arguments
     * match those of the ppu700 factory's descriptor.
     */
    final public static PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(3, 50, 80, 80, 0, 1);


    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrintOptions options, Logger log) {
        return new NanoptixPrinter(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrintOptions options, Logger log) {
        return new NanoptixPrinter(port, options, log);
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
