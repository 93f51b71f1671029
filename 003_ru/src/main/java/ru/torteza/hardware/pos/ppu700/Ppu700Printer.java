/*
 * Adapts BasePosApi to a printer on a serial or USB port, adding only a status source and
 * returning itself as the image API, so image printing relies on what BasePosApi provides. Both
 * public constructors pass the fixed id "ppu700" to one private constructor.
 */
package ru.torteza.hardware.pos.ppu700;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.generic.BasePosApi;
import ru.torteza.hardware.pos.PosStatusProvider;
import ru.torteza.hardware.pos.PosStatusReader;
import ru.torteza.hdw.dev.printer.pos.ImageApi;
import ru.torteza.hdw.dev.printer.pos.PosPrintOptions;
import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.usb.UsbPort;

public final class Ppu700Printer extends BasePosApi implements ImageApi {
    private final PosStatusProvider statusSource;
    private BidirectionPort bidiPort;
    private Logger logger;

    public Ppu700Printer(SerialPort port, PosPrintOptions options, Logger log) {
        this(port, options, "ppu700", log);
    }

    public Ppu700Printer(UsbPort port, PosPrintOptions options, Logger log) {
        this(port, options, "ppu700", log);
    }


    private Ppu700Printer(BidirectionPort port, PosPrintOptions options, String prnId, Logger log) {
        super(port, options, prnId, log);
        // The status reader wraps the same port that the base class writes to, and the port
        // timeout is set only after both have been built.
        statusSource = new PosStatusReader(port, log);
        port.setTimeout(2000);
    }

    @Override
    public final PosStatus getStatusApi() throws IOException {
        return statusSource.getStatus();
    }


    @Override
    public final ImageApi getImageApi() {
        return this;
    }

}
