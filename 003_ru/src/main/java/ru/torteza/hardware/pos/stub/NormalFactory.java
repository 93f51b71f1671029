/*
 * Supplies the working emulator: each createApi overload, for serial, USB or parallel ports,
 * discards its arguments and returns a new NullPrinter, so the given port is never used. The
 * description uses the key "stub", distinct from the malfunction emulator's "malfstub", and the
 * descriptor matches MalfunctionFactory's.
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

public class NormalFactory extends AbstractPosPrinterFactory {
    final public static DeviceDescription DESCRIPTION = new DeviceDescription("pos", "stub", "EMULATOR", "Use this driver for debugging terminal software without a printer");

    final public static PosPrinterDescriptor DESCRIPTOR = new PosPrinterDescriptor(7, 50, 80, 80, 0, 0);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrintOptions options, Logger log) {
        // A new instance is created per call, and since NullPrinter holds no state, instances are
        // interchangeable.
        return new NullPrinter();
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrintOptions options, Logger log) {
        return new NullPrinter();
    }

    @Override
    public PosPrinterApi createApi(ParallelPort port, PosPrintOptions options, Logger log) {
        return new NullPrinter();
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
