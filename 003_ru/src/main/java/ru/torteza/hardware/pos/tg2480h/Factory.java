/*
 * Builds the TG2480H printer API for either a serial or a USB port and reports this model's fixed
 * device description and printer descriptor. Both port kinds produce the same Tg2480hPrinterApi,
 * so a caller picks the overload only by the type of port it holds.
 */
package ru.torteza.hardware.pos.tg2480h;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Factory extends AbstractPosPrinterFactory {
    public static final DeviceDescription DESCRIPTION =
            new DeviceDescription("pos", "tg2480h", "Custom TG2480H");
    /**
     * These six descriptor values are identical to those of the ttp2000 factory.
     */
    public static final PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(
            3, 50, 80, 80, 1, 2);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrintOptions options, Logger log) {
        return new Tg2480hPrinterApi(port, options, log);
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrintOptions options, Logger log) {
        return new Tg2480hPrinterApi(port, options, log);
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
