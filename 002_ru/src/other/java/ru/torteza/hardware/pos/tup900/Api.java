/*
 * Drives the tup900 printer over a serial or USB port on top of the shared BaseApi. Both public
 * constructors lead into one that fixes the printer id, builds a state extractor on the same port
 * and sets the port timeout. Status queries go to that extractor, and the object itself is the
 * image API, since BaseApi already is an ImageApi.
 */
package ru.torteza.hardware.pos.tup900;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.CommonBdStateExctractor;
import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hardware.pos.generic.BaseApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends BaseApi {

	protected final BidirectionPort port;
	protected final Logger log;
	private final StateExtractor stateExtractor;

    public Api(SerialPort port, PosPrtOptions options, Logger log) {
        this(port,options, "tup900", log);
    }

    public Api(UsbPort port, PosPrtOptions options, Logger log) {
        this(port, options, "tup900", log);
    }

    public Api(BidirectionPort port, PosPrtOptions options, String prnId, Logger log) {
		super(port, options, prnId, log);
		this.port = port;
		this.log = log;
		// The state extractor shares the port with BaseApi, so status reads and printing use one
		// connection.
		this.stateExtractor = new CommonBdStateExctractor(port,log);
		// The timeout is set only after super(...) and the extractor are built, so any port use
		// inside those constructors still runs with the port's earlier timeout.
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
