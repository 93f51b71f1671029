/*
 * Collects bytes written to a port, acting as a WriteListener, and logs them as hex on request.
 * onWrite appends to a shared buffer and logs a start message when the buffer is empty, reset
 * empties it, and dump logs 32 bytes per line without clearing anything.
 */
package ru.torteza.hardware.pos.generic;

import java.util.LinkedList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.io.WriteListener;

class DumpListener implements WriteListener {
    private static final int SIZE = 32;
    private final Logger log;
    private final List<Byte> bytes = new LinkedList<Byte>();

    public DumpListener(Logger log) {
        this.log = log;
    }

    /**
     * A call with no bytes on an empty buffer still logs the start message, and it does so again
     * on every such call.
     */
    public void onWrite(byte... data) {
        if (bytes.isEmpty()) {
            log.info("Start i/o dump");
        }
        for (byte b : data) {
            bytes.add(b);
        }
    }

    public void reset() {
        bytes.clear();
    }

    public void dump() {
        log.info("Write data:");
        StringBuilder sb = new StringBuilder();
        int           i  = 0;
        for (byte b : bytes) {
            // For example, 70 bytes give log lines of 32, 32 and 6 bytes, and the last partial
            // line is written after the loop.
            if (i > 0 && (i % SIZE == 0)) {
                log.info(sb);
                sb = new StringBuilder();
            }
            sb.append(String.format("%02X ", b));
            i++;
        }
        if (sb.length() > 0)
            log.info(sb);
    }

    /**
     * Static helper that formats a list the same way as dump but on one line, returning an empty
     * string for null.
     */
    public static String toString(List<Byte> data) {
        if (data == null)
            return "";
        String str = "";
        for (byte b : data) {
            str += String.format("%02X ", b);
        }
        return str;
    }
}
