/*
 * Collects every byte passed to write in an in-memory list, which can later be logged as a hex
 * dump of 32 bytes per line.
 */
package ru.torteza.hardware.pos.generic;

import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.io.WriteListener;

final class IoDumpLogger implements WriteListener {
    private static final int BYTES_PER_LINE = 32;
    private final Logger logger;
    private final List<Byte> buffer = new LinkedList<>();

    private IoDumpLogger(Logger log) {
        logger = log;
    }

    @Override
    public final void write(byte... data) {
        // The start marker is logged only while the buffer is empty, so it appears once per dump,
        // not once per write.
        if (buffer.isEmpty()){
            logger.info("Start i/o dump");
        }
        for (byte value: data){
            buffer.add(value);
        }
    }

    private void clearBuffer() {
        buffer.clear();
    }

    private void dumpBuffer() {
        logger.info("Write data:");
        StringBuilder sb = new StringBuilder();
        int i = 0;
        for (Byte value: buffer) {
            // A new log line begins every 32 bytes; 70 buffered bytes, for example, log as lines
            // of 32, 32 and 6 values.
            if (i > 0 && i % BYTES_PER_LINE == 0) {
                logger.info(sb.toString());
                sb = new StringBuilder();
            }
            sb.append(String.format("%02X ", value));
            i++;
        }
        if (sb.length() > 0)
            logger.info(sb.toString());
    }

    private static String toHexString(List<Byte> data) {
        if (data == null) {
            return "";
        }
        String result = "";
        for (Byte value: data)
            result += String.format("%02X ", value);
        return result;
    }
}
