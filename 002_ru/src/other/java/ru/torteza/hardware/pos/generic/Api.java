/*
 * Generic printer API that uses the command set for the type "generic" through BaseApi. It reads
 * status with a CommonBdStateExctractor built on the same port. The serial and USB constructors
 * fix the type string, and the public four-argument constructor lets a caller pass any other type.
 */
package ru.torteza.hardware.pos.generic;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.CommonBdStateExctractor;
import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends BaseApi {
    private final StateExtractor stateExtractor;

    public Api(final SerialPort port, final PosPrtOptions options, final Logger log) {
        this(port, options, "generic", log);
    }

    public Api(final UsbPort port, final PosPrtOptions options, final Logger log) {
        this(port, options, "generic", log);
    }

    /**
     * The type string is what BaseApi uses to build its Cmd table and to look up extra init bytes
     * in Hardware.
     */
    public Api(final BidirectionPort port, final PosPrtOptions options, final String type, final Logger log) {
        super(port, options, type, log);
        stateExtractor = new CommonBdStateExctractor(port, log);
    }

    @Override
    public PosPrinterState getStatus() throws IOException {
        return stateExtractor.getState();
    }
}
