/*
 * Drives a Zebra TTP2000 through the generic BaseApi, overriding printing, scrolling, ejecting and
 * status. It also serves as its own InfoApi. One port is shared by the base class, a
 * ZebraStateExtractor for status and a ZebraApi for identity queries, so their command and reply
 * exchanges run in sequence on that port.
 */
package ru.torteza.hardware.pos.ttp2000;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hardware.pos.generic.BaseApi;
import ru.torteza.hdw.dev.printer.pos.InfoApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

class Api extends BaseApi implements InfoApi {
    /**
     * Built on the same port as the base class; each info call sends a fresh query instead of
     * caching.
     */
    private ZebraApi zapi;
    private StateExtractor se;
    private BidirectionPort port;

    public Api(SerialPort port, PosPrtOptions options, Logger log) {
        this(port, options, "ttp2000", log);
    }

    public Api(UsbPort port, PosPrtOptions options, Logger log) {
        this(port, options,"ttp2000", log);
    }

    /**
     * The base class is set up first; the state extractor and ZebraApi are then bound to the same
     * port object.
     */
    public Api(BidirectionPort port, PosPrtOptions options, String type, Logger log) {
        super(port, options, type, log);
        this.port = port;
        this.se = new ZebraStateExtractor(port, log);
        zapi = new ZebraApi(port);
    }

    @Override
    public void print(String s) throws IOException {
        super.print(s);
        // After the base text is printed, a fixed two-byte command is sent; eject ends with the
        // same command.
        port.write((byte) 27, (byte) 'p');
    }

    @Override
    public void scroll(int lines) throws IOException {
        // Writes one newline per line, so zero or a negative count writes nothing.
        for(int i = 0; i< lines; i++)
            port.write("\n".getBytes());
    }

    @Override
    public void eject(int steps) throws IOException {
        // ByteUtil.toByte(steps) must fit the count into the single byte this command carries.
        port.write((byte) 27, (byte) 0xC, ByteUtil.toByte(steps));
        port.write((byte) 27, (byte) 'p');
    }

    @Override
    public PosPrinterState getStatus() throws IOException {
        // Each call sends two queries to the printer; see ZebraStateExtractor.
        return se.getState();
    }

    @Override
    public InfoApi getInfoApi() {
        return this;
    }

    @Override
    public int getModelId() {
        // Always 0, whatever the attached model is.
        return 0;
    }

    @Override
    public String getVendor() throws IOException {
        // getVendor and getModel each send their own device-ID query, so reading both costs two
        // round trips.
        return zapi.getDeviceId().getManufacturer();
    }

    @Override
    public String getModel() throws IOException {
        return zapi.getDeviceId().getModel();
    }

    @Override
    public String getFirmware() throws IOException {
        return zapi.getFirmware();
    }
}
