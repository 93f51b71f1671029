/*
 * Drives a receipt printer over a serial or USB port on top of BaseApi. Both port-specific
 * constructors pass a fixed printer id into the general constructor. Status queries go to a
 * CommonBdStateExctractor bound to the same port, and images are sent through
 * EscPosUtils.printImageAlg1 on that port. The object serves as its own image API.
 */
package ru.torteza.hardware.pos.nanoptix;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.CommonBdStateExctractor;
import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hardware.pos.generic.BaseApi;
import ru.torteza.hdw.dev.printer.pos.EscPosUtils;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.hdw.dev.printer.pos.WrongImageException;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public class Api extends BaseApi implements ImageApi {
    protected final BidirectionPort port;
    protected final Logger log;
    private final StateExtractor stateExtractor;

    public Api(SerialPort port, PosPrtOptions options, Logger log) {
        this(port, options, "nanoptix", log);
    }

    public Api(UsbPort port, PosPrtOptions options, Logger log) {
        this(port, options, "nanoptix", log);
    }

    /**
     * The timeout is set only after the base constructor and the state extractor are in place, so
     * it applies to later status reads and image writes on the shared port.
     */
    public Api(BidirectionPort port, PosPrtOptions options, String prnId, Logger log) {
        super(port, options, prnId, log);
        this.port = port;
        this.log = log;
        this.stateExtractor = new CommonBdStateExctractor(port, log);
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

    @Override
    protected void _printImage(File path, int size) throws IOException, WrongImageException, InterruptedException {
        EscPosUtils.printImageAlg1(port, path, size, log);
    }
}
