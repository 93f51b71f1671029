/*
 * Builds a PosStatus from four real-time status bytes, requested with 16 4 n for n from 1 to 4 and
 * each validated by readStatusByte. Bits in bytes 2 to 4 set the state code, byte 4 also sets the
 * flag, and byte 1 is only logged. Checks run in order, so a later matching bit overwrites an
 * earlier state; bit 0x20 of byte 4 gives state 1 even after byte 3 set 5. All four bytes are
 * logged as an error only when the final state is positive, so the -6 case is not logged.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.hdw.dev.printer.pos.PosStatus;
import ru.torteza.io.BidirectionPort;
import ru.torteza.io.util.ByteUtils;

public final class PosStatusReader implements PosStatusProvider {

    private final BidirectionPort port;
    private final Logger log;

    public PosStatusReader(BidirectionPort port, Logger log) {
        if (port == null) {
            throw new NullPointerException("BidirectionPort is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }

        this.port = port;
        this.log = log;
    }

    @Override
    public final PosStatus getStatus() throws IOException {
        int state = 0;
        int flags = 0;

        List<Byte> statusBytes = new LinkedList<Byte>();

        int data = readStatusByte((byte) 1);
        statusBytes.add((byte)data);
        log.debug("status 1=" + data);

        data = readStatusByte((byte) 2);
        statusBytes.add((byte)data);
        log.debug("status 2=" + data);
        // Within a byte the later check wins, so with both 0x04 and 0x40 set the state is 1.
        if ((data & 0x04) != 0) state = 2;
        if ((data & 0x40) != 0) state = 1;

        data = readStatusByte((byte) 3);
        statusBytes.add((byte)data);
        log.debug("status 3=" + data);
        if ((data & 0x08) != 0) state = 5;
        if ((data & 0x20) != 0) state = -6;
        // Checked last in byte 3, so 0x40 turns an earlier 5 or -6 into 3.
        if ((data & 0x40) != 0) state = 3;

        data = readStatusByte((byte) 4);
        statusBytes.add((byte)data);
        log.debug("status 4=" + data);
        if ((data & 0x0c) != 0) flags = 1;
        if ((data & 0x20) != 0) state = 1;

        if (state > 0) log.error("status bytes: " + ByteUtils.listToHex(statusBytes));
        return new PosStatus(state, flags);
    }

    /**
     * Sends the request again on each of up to three attempts. 0x12 passes because 0x12|0x6C is
     * 0x7E, while 0x13 fails with 0x7F. After three bad bytes it throws with the last byte in hex.
     */
    private int readStatusByte(byte index) throws IOException {
        int res = 0;

        for (int i = 0; i < 3; i++) {
            port.write((byte) 16, (byte) 4, index);
            res = port.readByte();
            // a valid status byte has bits 1 and 4 set and bits 0 and 7 clear
            if ((res | 0x6C) == 0x7E) {
                return res;
            }
        }

        throw new IOException("Wrong format. Byte number " + index + ", " + "Answer " + Integer.toHexString(res));
    }
}
