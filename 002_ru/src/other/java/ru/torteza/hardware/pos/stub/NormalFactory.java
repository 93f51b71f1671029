/*
 * Registers the normal emulator driver. Every createApi overload for serial, USB and parallel
 * ports discards its arguments and returns a new NormalApi, so the chosen port is never touched
 * and options or logger have no effect. The description and descriptor are shared constants
 * returned on each lookup.
 */
package ru.torteza.hardware.pos.stub;

import org.slf4j.Logger;

import ru.torteza.hardware.lookup.DeviceDescription;
import ru.torteza.hdw.dev.printer.pos.AbstractPosPrinterFactory;
import ru.torteza.hdw.dev.printer.pos.PosPrinterApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterDescriptor;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class NormalFactory extends AbstractPosPrinterFactory {

    public static final DeviceDescription DESCRIPTION
            = new DeviceDescription(
                    "pos", "stub", "EMULATOR",
                    "Use this driver for debugging terminal software without a printer");

    /**
     * These values are identical to MalfunctionFactory's descriptor, so the two emulators differ
     * only in id, display name and the behaviour of the Api they create.
     */
    public static final PosPrinterDescriptor DESCRIPTOR
            = new PosPrinterDescriptor(0x07, 50, 80, 80, 0, 0);

    @Override
    public PosPrinterApi createApi(SerialPort port, PosPrtOptions options, Logger log) {
        return new NormalApi();
    }

    @Override
    public PosPrinterApi createApi(UsbPort port, PosPrtOptions options, Logger log) {
        return new NormalApi();
    }

    @Override
    public PosPrinterApi createApi(ParallelPort port, PosPrtOptions options, Logger log) {
        return new NormalApi();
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
