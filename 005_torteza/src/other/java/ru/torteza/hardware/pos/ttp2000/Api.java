/*
 * Adapts the generic base API to the ttp2000 printer, overriding print, scroll and eject to write
 * raw bytes, and delegating status and device info to ZebraStateExtractor and ZebraApi. All three
 * objects share one bidirectional port, so a status or info query interleaves its request and
 * reply with print data on that channel. getVendor and getModel each make a separate device-id
 * round trip.
 */
package ru.torteza.hardware.pos.ttp2000;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hardware.pos.generic.BaseApi;
import ru.torteza.hdw.dev.printer.pos.InfoApi;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.hdw.dev.printer.pos.PosPrtOptions;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;
import ru.torteza.io.utils.BU;

public class Api extends BaseApi implements InfoApi {

    private BidirectionPort port;
    private StateExtractor se;
    private ZebraApi zapi;

    public Api(SerialPort port
        , PosPrtOptions prtOptions
        , Logger logger
    ) {
        this(port, prtOptions, "ttp2000", logger);
    }

    public Api(UsbPort port
        , PosPrtOptions prtOptions
        , Logger logger
    ) {
        this(port, prtOptions, "ttp2000", logger);
    }

    public Api(BidirectionPort port
        , PosPrtOptions prtOptions
        , String type
        , Logger logger
    ) {
        super(port, prtOptions, type, logger);
        this.port = port;
        this.se = new ZebraStateExtractor(port, logger);
        this.zapi = new ZebraApi(port);
    }

    @Override
    public void print(String text) throws IOException {
        // The base class prints the text first; the two-byte sequence is sent after it, and eject
        // ends with the same sequence.
        super.print(text);
        // See ttp2000 api
        port.write(new byte[]{0x1B, 0x70});
    }

    @Override
    public void scroll(int scroll) throws IOException {
        // Writes one newline per step, so a zero or negative count writes nothing.
        for (int i = 0; i < scroll; i++) {
            port.write("\n".getBytes());
        }
    }

    @Override
    public void eject(int steps) throws IOException {
        // BU.c converts the step count so it fits as the third byte of the command.
        port.write(new byte[]{27, 12, BU.c(steps)});
        // See ttp2000 api
        port.write(new byte[]{0x1B, 0x70});
    }

    @Override
    public PosPrinterState getStatus() throws IOException {
        return se.getState();
    }

    @Override
    public InfoApi getInfoApi() {
        return this;
    }

    @Override
    public int getModelId() throws IOException {
        // Always 0; no model query is sent.
        return 0;
    }

    @Override
    public String getVendor() throws IOException {
        ZebraDeviceId id = zapi.getDeviceId();
        return id.getManufacturer();
    }

    @Override
    public String getModel() throws IOException {
        ZebraDeviceId id = zapi.getDeviceId();
        return id.getModel();
    }

    @Override
    public String getFirmware() throws IOException {
        return zapi.getFirmware();
    }

}
