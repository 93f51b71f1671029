/*
 * Changes only the two cut commands of the generic bidirectional driver. Both send a line feed and
 * then a two-byte command that differs only in its last byte, each with a 2-second timeout.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;

public class CitizenCTS2000Api_bd extends GenericPrinterApi2_bd {

    public CitizenCTS2000Api_bd(BidirectionPort bidirectionPort) {
        super(bidirectionPort);
    }

    @Override
    public void fullCut() throws IOException {
        port.setTimeout(2000);
        log.debug("Cut paper");
        port.write((byte) 0x0a, (byte) 0x1b, (byte) 0x69);
    }

    @Override
    public void partialCut() throws IOException {
        port.setTimeout(2000);
        log.debug("Cut paper");
        port.write((byte) 0x0a, (byte) 0x1b, (byte) 0x6d);
    }
}
