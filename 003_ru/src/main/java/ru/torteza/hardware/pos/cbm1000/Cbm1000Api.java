/*
 * Binds the shared BasePosApi command handling to the "cbm1000" profile and answers status
 * requests through a PosStatusReader built on the same port. The serial and USB constructors
 * differ only in port type, and both lead into one private constructor.
 */
package ru.torteza.hardware.pos.cbm1000;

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

public final class Cbm1000Api extends BasePosApi {
    private final PosStatusProvider statusChecker;

    public Cbm1000Api(SerialPort port, PosPrintOptions options, Logger log) {
        this(port, options, "cbm1000", log);
    }

    public Cbm1000Api(UsbPort port, PosPrintOptions options, Logger log) {
        this(port, options, "cbm1000", log);
    }

    /**
     * prnId selects the PosCommandSet profile and also keys the HardwareConfig init lookup in the
     * base class.
     */
    private Cbm1000Api(BidirectionPort port, PosPrintOptions options, String prnId, Logger log) {
        super(port, options, prnId, log);
        statusChecker = new PosStatusReader(port, log);
    }

    @Override
    public final PosStatus getStatusApi() throws IOException {
        return statusChecker.getStatus();
    }
}
