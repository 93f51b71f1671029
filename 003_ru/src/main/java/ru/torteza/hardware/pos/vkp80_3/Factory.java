/*
 * Supplies the lookup description and descriptor for the vkp80_3 printer type, and builds a
 * Vkp80IIIPrinter for a serial or USB port.
 */
package ru.torteza.hardware.pos.vkp80_3;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos", "vkp80_3", "Custom VKP80-III");

    /**
     * Unlike the vkp80 and vkp80sx descriptors, this one uses the six-argument constructor and
     * passes no FontDescriptor entries.
     */
    public static final PosPrinterDescriptor DESCRIPTOR =
            new PosPrinterDescriptor(3, 70, 80, 80, 1, 0);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrintOptions options, Logger log) {
        // Both overloads build the same class; the port's static type decides only which of its
        // constructors runs.
        return new Vkp80IIIPrinter(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrintOptions options, Logger log) {
        return new Vkp80IIIPrinter(port, options, log);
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
