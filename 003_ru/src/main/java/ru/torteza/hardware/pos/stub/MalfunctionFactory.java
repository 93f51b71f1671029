/*
 * Supplies an emulated printer for work without hardware. Every createApi overload (serial, USB or
 * parallel) ignores its port, options and logger and returns a fresh MalfunctionPrinter. Its
 * descriptor and description are static constants, and the description carries an extra
 * explanatory text beyond the three fields that the hardware factories pass.
 */
package ru.torteza.hardware.pos.stub;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class MalfunctionFactory extends AbstractPosPrinterFactory {
    final public static DeviceDescription DESCRIPTION = new DeviceDescription("pos", "malfstub", "EMULATOR (malfunction)", "Use this driver for debugging terminal software without a printer");

    /**
     * Uses the same argument values as NormalFactory, so both emulators advertise identical
     * capabilities and differ only in what their printers return.
     */
    final public static PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(7, 50, 80, 80, 0, 0);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrintOptions options, Logger log) {
        return new MalfunctionPrinter();
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrintOptions options, Logger log) {
        return new MalfunctionPrinter();
    }

    @Override
    public PosPrinterApi createApi(ParallelPort port, PosPrintOptions options, Logger log) {
        return new MalfunctionPrinter();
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
