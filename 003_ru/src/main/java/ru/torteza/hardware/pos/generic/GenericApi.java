/*
 * Binds the shared BasePosApi command handling to the "generic" profile and answers status
 * requests through a PosStatusReader built on the same port. The serial and USB constructors
 * differ only in port type, and both lead into one private constructor.
 */
package ru.torteza.hardware.pos.generic;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.PosStatusProvider;
import ru.torteza.hardware.pos.PosStatusReader;
import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public final class GenericApi extends BasePosApi {
    private final PosStatusProvider statusChecker;

    public GenericApi(SerialPort port, PosPrintOptions options, Logger log) {
        this(port, options, "generic", log);
    }

    public GenericApi(UsbPort port, PosPrintOptions options, Logger log) {
        this(port, options, "generic", log);
    }

    /**
     * type selects the PosCommandSet profile and also keys the HardwareConfig init lookup in the
     * base class.
     */
    private GenericApi(BidirectionPort port, PosPrintOptions options, String type, Logger log) {
        super(port, options, type, log);
        statusChecker = new PosStatusReader(port, log);
    }

    @Override
    public final PosStatus getStatusApi() throws IOException {
        return statusChecker.getStatus();
    }
}
