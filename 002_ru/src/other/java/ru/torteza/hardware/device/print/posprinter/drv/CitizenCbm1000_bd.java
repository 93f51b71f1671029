/*
 * Overrides only the full cut of the generic bidirectional driver, sending a line feed and then a
 * three-byte command with a 2-second timeout.
 */
package ru.torteza.hardware.device.print.posprinter.drv;

import java.io.IOException;

import ru.torteza.io.BidirectionPort;

public class CitizenCbm1000_bd extends GenericPrinterApi2_bd {

    public CitizenCbm1000_bd(BidirectionPort bidirectionPort) {
        super(bidirectionPort);
    }

    @Override
    public void fullCut() throws IOException {
        port.setTimeout(2000);
        log.debug("Cut paper");
        port.write((byte) 0x0a, (byte) 0x1D, (byte) 0x56, (byte) 0x01);
    }
}
