/*
 * Drives a Zebra TTP 20x0 over one bidirectional port shared by three users: the base text
 * printer, a status reader and a query helper that asks for identity and firmware. Printing text
 * and ejecting both end with the 1B 70 command, and the class answers printer-info calls itself.
 */
package ru.torteza.hardware.pos.ttp2000;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.PosStatusProvider;
import ru.torteza.hardware.pos.generic.BasePosApi;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.hdw.dev.printer.pos.PrinterInfoApi;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

final class Ttp2000PrinterApi extends BasePosApi implements PrinterInfoApi {
    private BidirectionPort port;
    private PosStatusProvider status;
    private Ttp2000Query query;

    public Ttp2000PrinterApi(SerialPort port, PosPrintOptions options, Logger log) {
        this(port, options, "ttp2000", log);
    }

    public Ttp2000PrinterApi(UsbPort port, PosPrintOptions options, Logger log) {
        this(port, options, "ttp2000", log);
    }

    /**
     * Both public constructors funnel into this one, so the status reader and the query helper use
     * the same port the base class writes to.
     */
    private Ttp2000PrinterApi(BidirectionPort port, PosPrintOptions options, String type, Logger log) {
        super(port, options, type, log);
        this.port = port;
        this.status = new Ttp2000StatusReader(port, log);
        this.query = new Ttp2000Query(port);
    }

    @Override
    public void printText(String text) throws IOException {
        super.printText(text);
        //execute
        port.write((byte)0x1b, (byte)0x70);
    }

    @Override
    public void scroll(int scroll) throws IOException {
        // Sends one newline per step; a count of zero or less writes nothing.
        for (int i = 0; i < scroll; i++)
            port.write("\n".getBytes());
    }

    /**
     * The step count is packed into one byte by ByteUtil.toByte, and the eject is followed by the
     * same 1B 70 execute command.
     */
    @Override
    public void eject(int steps) throws IOException {
        port.write((byte)0x1b, (byte)0xc, ByteUtil.toByte(steps));
        port.write((byte)0x1b, (byte)0x70);
    }

    @Override
    public PosStatus getStatusApi() throws IOException {
        return status.getStatus();
    }

    @Override
    public PrinterInfoApi getPrinterInfoApi() {
        return this;
    }

    @Override
    public int getDeviceId() {
        // Fixed at 0 and not read from the device.
        return 0;
    }

    @Override
    public String getVendor() throws IOException {
        // getVendor and getModel each send their own device ID query, so asking for both costs two
        // round trips.
        return query.queryDeviceId().getManufacturer();
    }

    @Override
    public String getModel() throws IOException {
        return query.queryDeviceId().getModel();
    }

    @Override
    public String getFirmware() throws IOException {
        return query.queryFirmware();
    }
}
