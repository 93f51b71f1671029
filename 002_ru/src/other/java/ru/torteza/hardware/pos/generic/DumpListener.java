/*
 * Records every byte written to a port, which reports writes through onWrite. On request it logs
 * the bytes as hex, 32 per line. dump does not empty the buffer, so reset must be called to start
 * a new capture.
 */
package ru.torteza.hardware.pos.generic;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.io.WriteListener;

class DumpListener implements WriteListener {

    private static final int SIZE = 32;
    private final Logger log;
    private final List<Byte> bytes = new LinkedList<>();

    public DumpListener(final Logger log) {
        this.log = log;
    }

    @Override
    public void onWrite(byte... data) {
        // The start message is logged only when the buffer is empty, that is, on the first write
        // after construction or after reset.
        if (bytes.isEmpty())
            log.info("Start i/o dump");
        for (final byte b : data) {
            bytes.add(b);
        }
    }

    public void reset() {
        bytes.clear();
    }

    public void dump() {
        log.info("Write data:");
        StringBuilder sb = new StringBuilder();
        byte b;
        int i = 0;
        for (final Byte b1 : bytes) {
            b = b1;
            // A line is flushed before bytes 32, 64 and so on, so each line holds SIZE bytes
            // except possibly the last; 70 bytes give lines of 32, 32 and 6.
            if (i > 0 && (i % SIZE) == 0) {
                log.info(sb.toString());
                sb = new StringBuilder();
            }
            sb.append(String.format("%02X ", b));
            i++;
        }
        if (sb.length() > 0)
            log.info(sb.toString());
    }

    /**
     * Works on any list passed in, not on the buffer. null gives an empty string, and a space
     * follows each byte, so [1, -1] gives "01 FF ".
     */
    public static String toString(final List<Byte> data) {
        if (data == null)
            return "";
        String result = "";
        for (final byte b : data) {
            result += String.format("%02X ", b);
        }
        return result;
    }
    
}
