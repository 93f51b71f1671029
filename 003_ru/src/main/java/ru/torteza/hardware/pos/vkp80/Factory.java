/*
 * Supplies the lookup description and capability descriptor for the vkp80 printer type, and builds
 * a Vkp80Printer for a serial or USB port; the static port type chooses the overload.
 */
package ru.torteza.hardware.pos.vkp80;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.font.FontDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {

    public static final DeviceDescription DESCRIPTION = new DeviceDescription("pos", "vkp80", "Custom VKP80/VKP80-II");

    /**
     * It has the same first six values as the vkp80_3 descriptor, with two FontDescriptor entries
     * appended; the vkp80sx descriptor repeats all eight values in its own instance.
     */
    public static final PosPrinterDescriptor DESCRIPTOR =
            new PosPrinterDescriptor(3, 70, 80, 80, 1, 0,
                    new FontDescriptor(12, 24), new FontDescriptor(10, 24));

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrintOptions options, Logger log) {
        return new Vkp80Printer(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrintOptions options, Logger log) {
        return new Vkp80Printer(port, options, log);
    }

    @Override
    public PosPrinterDescriptor getDescriptor() {
        // Every call returns the one shared static instance, so callers never get a fresh copy.
        return DESCRIPTOR;
    }

    @Override
    public DeviceDescription getDeviceDescription() {
        return DESCRIPTION;
    }
}
