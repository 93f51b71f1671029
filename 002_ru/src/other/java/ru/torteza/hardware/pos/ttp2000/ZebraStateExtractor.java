/*
 * Builds a PosPrinterState from two printer queries on a shared port: first a printer-state query
 * whose reply code is mapped to a state number, then a paper-near-end query that sets flag bit 1.
 * The two exchanges always run in that order on each getState call.
 */
package ru.torteza.hardware.pos.ttp2000;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.pos.StateExtractor;
import ru.torteza.hdw.dev.printer.pos.PosPrinterState;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.ByteUtil;

/**
 * State Extractor
 */
class ZebraStateExtractor implements StateExtractor {
    private final BidirectionPort port;
    private final Logger log;

    public ZebraStateExtractor(BidirectionPort port, Logger log) {
        this.port = port;
        this.log = log;
    }

    @Override
    public PosPrinterState getState() throws IOException {
        int ps = getPrinterState();
        int state;
        // Code 0 maps to state 0 and code 3 to state 1 (no paper); any other code is logged in hex
        // and reported as -7.
        switch (ps) {
            case 0:
                state = 0;
                break;
            case 3:
                state = 1; // no paper
                break;
            default:
                log.info("Another state: {}", ByteUtil.toHexByte(new int[]{ps}));
                state = -7;
                break;
        }

        // Flag value 1 is set whenever the near-end reply byte is non-zero; otherwise the flags
        // are 0.
        int flags = isPaperNearEnd() ? 1 : 0;
        return new PosPrinterState(state, flags);
    }

    private boolean isPaperNearEnd() throws IOException {
        port.write((byte) 0x1B, (byte) 0x05, (byte) 0x02);
        int res = port.readByte();
        return res != 0;
    }

    private int getPrinterState() throws IOException {
        port.write((byte) 0x1B, (byte) 0x05, (byte) 0x01);
        // A first reply byte of 6 counts as the ready code 0, and nothing more is read. Any other
        // first byte means a second byte follows, and that byte becomes the code. For example, a
        // first byte other than 6 followed by 3 gives code 3, which getState maps to state 1.
        int res = port.readByte();
        if(res == 6)
            return 0;
        // return second byte from response
        return port.readByte();
    }
}
