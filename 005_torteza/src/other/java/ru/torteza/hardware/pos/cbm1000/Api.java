/*
 * Provides the printer API for the cbm1000 model. Printing, setup and images come from BaseApi,
 * while getStatus reads state through a CommonBdStateExctractor built on the same port. Both the
 * serial and USB constructors pass the fixed type string "cbm1000".
 */
package ru.torteza.hardware.pos.cbm1000;

import java.io.IOException;

import org.apache.log4j.Logger;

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

    public Api(SerialPort port, PosPrtOptions options, Logger log) {
        this(port, options, "cbm1000", log);
    }

    public Api(UsbPort port, PosPrtOptions options, Logger log) {
        this(port, options, "cbm1000", log);
    }

    /**
     * The port is shared by BaseApi and the extractor, so status reads and print commands travel
     * over one connection.
     */
    public Api(BidirectionPort port, PosPrtOptions options, String prnId, Logger log) {
        super(port, options, prnId, log);
        stateExtractor = new CommonBdStateExctractor(port, log);
    }

    @Override
    public PosPrinterState getStatus() throws IOException {
        return stateExtractor.getState();
    }
}
