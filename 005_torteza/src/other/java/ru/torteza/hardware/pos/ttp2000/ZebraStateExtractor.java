/*
 * Builds a printer state from two port queries, first the printer state code and then paper near
 * end, each write followed by its read. Code 0x00 maps to state 0, 0x03 to 1 and anything else to
 * -7, and any non-zero near-end byte sets flag 1.
 */
package ru.torteza.hardware.pos.ttp2000;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.io.BidirectionPort;

class ZebraStateExtractor implements StateExtractor {
    private final BidirectionPort port;
    private final Logger logger;

    public ZebraStateExtractor(BidirectionPort port, Logger logger) {
        this.port = port;
        this.logger = logger;
    }

    public PosPrinterState getState() throws IOException {
        int state;
        switch (getPrinterState()) {
            case 0x00:
                state = 0;
                break;
            case 0x03:
                state = 1;
                break;
            default:
                state = -7;
        }
        int flags = isPaperNearEnd() ? 1 : 0;
        return new PosPrinterState(state, flags);
    }

    private boolean isPaperNearEnd() throws IOException {
        port.write(new byte[]{0x1B, 0x05, 0x02});
        int res = port.readByte();
        return res != 0x00;
    }

    private int getPrinterState() throws IOException {
        port.write(new byte[]{0x1B, 0x05, 0x01});  // Printer State
        int res = port.readByte();
        if (res == 0x06) { // ACK
            // ACK instead of a status code is treated as no error
            return 0x00;
        }
        // When the first byte is not ACK it is discarded, and the second byte read is used as the
        // state code.
        res = port.readByte();
        return res;
    }

}
