/*
 * Adapts the shared base POS printer logic to the tup900 device. Both public constructors funnel
 * into one private constructor over the common bidirectional port type. Status queries go to a
 * PosStatusReader bound to that same port, and the object itself serves as the image interface.
 */
package ru.torteza.hardware.pos.tup900;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.PosStatusReader;
import ru.torteza.hardware.pos.PosStatusProvider;
import ru.torteza.hardware.pos.generic.BasePosApi;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public final class Tup900Printer extends BasePosApi {

    private BidirectionPort port;
    private Logger log;
    private final PosStatusProvider statusReader;

    public Tup900Printer(SerialPort port, PosPrintOptions options, Logger log) {
        this(port, options, "tup900", log);
    }

    public Tup900Printer(UsbPort port, PosPrintOptions options, Logger log) {
        this(port, options, "tup900", log);
    }

    private Tup900Printer(BidirectionPort port, PosPrintOptions options, String prnId, Logger log) {
        super(port, options, prnId, log);
        statusReader = new PosStatusReader(port, log);
        // This runs after super and the status reader have been handed the port, so the timeout
        // lands on the one port object they all share.
        port.setTimeout(2000);
    }

    @Override
    public final PosStatus getStatusApi() throws IOException {
        return statusReader.getStatus();
    }

    @Override
    public final ImageApi getImageApi() {
        return this;
    }
}
