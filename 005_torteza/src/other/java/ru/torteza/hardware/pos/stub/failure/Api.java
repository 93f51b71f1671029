/*
 * Reuses the no-op stub but changes two answers: status is always state -7 with no flags, and no
 * info API is offered. Every other call still does nothing.
 */
package ru.torteza.hardware.pos.stub.failure;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hdw.dev.printer.pos.InfoApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.parallel.ParallelPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends ru.torteza.hardware.pos.stub.Api {

    public Api(SerialPort port, PosPrtOptions options, Logger logger) {
        super(port, options, logger);
    }

    public Api(UsbPort port, PosPrtOptions options, Logger logger) {
        super(port, options, logger);
    }

    public Api(ParallelPort port, PosPrtOptions options, Logger logger) {
        super(port, options, logger);
    }

    @Override
    public PosPrinterState getStatus() throws IOException {
        // State -7 matches the value the ttp2000 extractor gives for any unrecognised printer
        // state code.
        return new PosPrinterState(-7, 0);
    }

    @Override
    public InfoApi getInfoApi() {
        return null;
    }
}
