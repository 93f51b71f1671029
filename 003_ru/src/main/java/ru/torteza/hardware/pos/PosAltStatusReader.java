/*
 * Reads printer status with one request, 16 4 20, and expects a reply of 0x10, then 0x0f, then
 * four status bytes. Up to ten bytes are read while looking for 0x10, and the byte right after it
 * must be 0x0f or the read fails. The four bytes are reduced to a PosStatus state code and a flag,
 * and earlier bytes take precedence.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.util.ByteUtils;

public final class PosAltStatusReader implements PosStatusProvider {

    private final BidirectionPort port;
    private final Logger log;

    public PosAltStatusReader(BidirectionPort port, Logger log) {
        if (port == null) {
            throw new NullPointerException("Port is not set");
        }
        if (log == null) {
            throw new NullPointerException("Logger is not set");
        }

        this.port = port;
        this.log = log;
    }

    @Override
    public final PosStatus getStatus() throws IOException {

        port.write((byte) 16, (byte) 4, (byte) 20);
        // Only the first 0x10 seen counts: any other second byte throws instead of resuming the
        // search.
        for (int i = 0; i < 10; i++) {
            if (port.readByte() == 0x10) {
                int second;
                if ((second = port.readByte()) == 0x0f) {
                    byte[] res = port.read(4);

                    int state = 0;
                    int flags = 0;
                    // Bit 0 of the first byte sets state 1, while bit 2 sets the flag regardless
                    // of state.
                    if ((res[0] & 1) > 0) {
                        state = 1;
                    }
                    if ((res[0] & 4) > 0) {
                        flags = 1;
                    }
                    // Each later check applies only while state is still 0, so the first set bit
                    // in byte order wins; res[0]=0x01 with res[2]=0x01 gives state 1, not 3.
                    if (state == 0 && ((res[1] & 1) > 0 || (res[1] & 2) > 0)) {
                        state = 2;
                    }
                    if (state == 0 && (res[2] & 1) > 0) {
                        state = 3;
                    }
                    if (state == 0 && (res[2] & 1) > 0) {
                        state = 3;
                    }
                    if (state == 0 && (res[3] & 1) > 0) {
                        state = 5;
                    }
                    // The raw bytes are logged as an error only when a nonzero state was found.
                    if (state > 0) {
                        log.error("status bytes: " + ByteUtils.bytesToHexSpaced(res));
                    }
                    return new PosStatus(state, flags);
                } else {
                    throw new IOException("second byte 0x0f not found, value=" + String.format("0x%02x", second));
                }
            }
        }
        // Reached when none of the ten bytes read was 0x10.
        throw new IOException("start byte 0x10 not found");
    }
}
