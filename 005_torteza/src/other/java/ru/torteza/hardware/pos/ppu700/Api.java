/*
 * Binds the generic base printer API to a serial or USB port, reads printer status through a
 * shared state extractor rather than the base class, and returns itself as its own image API. The
 * two port-specific constructors fix the printer id to ppu700 and delegate to the general
 * constructor. That constructor builds the extractor on the same port and sets the port timeout
 * once, before any status query can run.
 */
package ru.torteza.hardware.pos.ppu700;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.pos.CommonBdStateExctractor;
import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hardware.pos.generic.BaseApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends BaseApi implements ImageApi {

    protected final BidirectionPort port;
    protected final Logger log;
    private final StateExtractor stateExtractor;

    public Api(SerialPort port
        , PosPrtOptions prtOptions
        , Logger log
    ) {
        this(port, prtOptions, "ppu700", log);
    }

    public Api(UsbPort port
        , PosPrtOptions prtOptions
        , Logger log
    ) {
        this(port, prtOptions, "ppu700", log);
    }

    public Api(BidirectionPort port
        , PosPrtOptions prtOptions
        , String prnId
        , Logger log
    ) {
        super(port, prtOptions, prnId, log);
        this.port = port;
        this.log = log;
        // The extractor writes and reads on the same port object the base class prints through, so
        // status queries and print data share one channel.
        stateExtractor = new CommonBdStateExctractor(port, log);
        port.setTimeout(2000);
    }

    @Override
    public PosPrinterState getStatus() throws IOException {
        return stateExtractor.getState();
    }

    @Override
    public ImageApi getImageApi() {
        return this;
    }


}
