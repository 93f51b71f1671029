/*
 * Binds the shared BasePosApi command handling to the "cts2000" profile and answers status
 * requests through a PosStatusReader that shares the printer's port. The serial and USB
 * constructors differ only in port type, and both lead into one private constructor.
 */
package ru.torteza.hardware.pos.cts2000;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.PosStatusProvider;
import ru.torteza.hardware.pos.PosStatusReader;
import ru.torteza.hardware.pos.generic.BasePosApi;
import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public final class Cts2000Api extends BasePosApi {
    private PosStatusProvider statusChecker;

    public Cts2000Api(SerialPort port, PosPrintOptions options, Logger log) {
        this(port, options, "cts2000", log);
    }

    public Cts2000Api(UsbPort port, PosPrintOptions options, Logger log) {
        this(port, options, "cts2000", log);
    }

    /**
     * type selects the PosCommandSet profile and also keys the HardwareConfig init lookup in the
     * base class.
     */
    private Cts2000Api(BidirectionPort port, PosPrintOptions options, String type, Logger log) {
        super(port, options, type, log);
        statusChecker = new PosStatusReader(port,log);
    }

    @Override
    public final PosStatus getStatusApi() throws IOException {
        return statusChecker.getStatus();
    }
}
