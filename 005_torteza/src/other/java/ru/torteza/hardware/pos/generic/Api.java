/*
 * Serves as the fallback printer API for models without their own class. It uses the type
 * "generic" for BaseApi's commands and init lookup. Status is read by a CommonBdStateExctractor on
 * the same port that BaseApi writes to.
 */
package ru.torteza.hardware.pos.generic;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.pos.CommonBdStateExctractor;
import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends BaseApi {

    private final StateExtractor stateExtractor;

    public Api(SerialPort port, PosPrtOptions options, Logger log) {
        this(port, options, "generic", log);
    }

    public Api(UsbPort port, PosPrtOptions options, Logger log) {
        this(port, options, "generic", log);
    }

    /**
     * Subclass-style callers can reuse this class under another type name, because the type string
     * is passed through unchanged.
     */
    public Api(BidirectionPort port, PosPrtOptions options, String type, Logger log) {
        super(port, options, type, log);
        stateExtractor = new CommonBdStateExctractor(port, log);
    }

    public PosPrinterState getStatus() throws IOException {
        return stateExtractor.getState();
    }
}
