/*
 * Adapts the generic BaseApi to the TUP900 printer. Both port-specific constructors forward to the
 * general one with printer id "tup900". That constructor builds a CommonBdStateExctractor on the
 * same port and sets a 2000 port timeout. Status requests go to that extractor, and the object
 * serves as its own image API.
 */
package ru.torteza.hardware.pos.tup900;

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

public class Api  extends BaseApi {

	/**
	 * Same object as the port passed to the base class, so reads and writes here and in BaseApi
	 * share one stream and one timeout.
	 */
	protected final BidirectionPort port;
	protected final Logger log;
	private final StateExtractor stateExtractor;  


	public Api(SerialPort port, PosPrtOptions options, Logger log) {
		this(port, options, "tup900", log);
	}

	public Api(UsbPort port, PosPrtOptions options, Logger log) {
		this(port, options, "tup900", log);
	}

	public Api(BidirectionPort port, PosPrtOptions options, String prnId, Logger log) {
		super(port, options, prnId, log);
		this.port = port;
		this.log = log;
		stateExtractor = new CommonBdStateExctractor(port, log);
		// The timeout is set after super and the extractor are built, so it applies to all later
		// IO on this port, including calls made by the base class.
		port.setTimeout(2000);
	}

	public PosPrinterState getStatus() throws IOException{
		return stateExtractor.getState();
	}

	@Override
	public ImageApi getImageApi() {
		return this;
	}
}
