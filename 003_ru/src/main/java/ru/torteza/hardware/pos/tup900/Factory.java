/*
 * Supplies the lookup description and fixed capability descriptor for the tup900 printer type, and
 * builds a Tup900Printer on either a serial or a USB port; which createApi overload runs depends
 * on the static type of the port argument.
 */
package ru.torteza.hardware.pos.tup900;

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
     * The second argument, tup900, is the same id that Tup900Printer passes to its base class as
     * prnId.
     */
    public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos", "tup900", "STAR TUP900");

    public static final PosPrinterDescriptor DESCRIPTOR =
            new PosPrinterDescriptor(3, 70, 80, 80, 0, 3);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrintOptions options, Logger log) {
        return new Tup900Printer(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrintOptions options, Logger log) {
        return new Tup900Printer(port, options, log);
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
