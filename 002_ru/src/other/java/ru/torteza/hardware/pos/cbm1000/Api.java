/*
 * Printer API for the cbm1000 type. The serial and USB constructors both pass the fixed type
 * string "cbm1000" to the general constructor, which sets up BaseApi and then a
 * CommonBdStateExctractor on the same port. getStatus hands status reads to that extractor, and
 * all printing comes from BaseApi.
 */
package ru.torteza.hardware.pos.cbm1000;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.CommonBdStateExctractor;
import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hardware.pos.generic.BaseApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends BaseApi {
    private final StateExtractor stateExtractor;

    public Api(final SerialPort port, final PosPrtOptions options, final Logger log) {
        this(port, options, "cbm1000", log);
    }

    public Api(final UsbPort port, final PosPrtOptions options, final Logger log) {
        this(port, options, "cbm1000", log);
    }

    public Api(final BidirectionPort port, final PosPrtOptions options, final String prnId, final Logger log) {
        super(port, options, prnId, log);
        // The extractor gets the same port object as BaseApi, so status queries and print output
        // share one connection and its timeout.
        stateExtractor = new CommonBdStateExctractor(port, log);
    }

    @Override
    public PosPrinterState getStatus() throws IOException {
        return stateExtractor.getState();
    }
}
