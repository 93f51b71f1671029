/*
 * Collects characters pushed in one at a time through the Control returned by getControl. Each
 * line end turns the buffered characters into one queued string. The driver thread takes strings
 * from the queue, waits 30 ms, and notifies only when no new characters have started arriving in
 * that time. Lines that follow each other that closely are joined with '\n' into one barcode.
 */
package ru.torteza.hardware.bar.keyboard.driver;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.Logger;

import ru.torteza.hardware.bar.BaseDriver;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.hdw.dev.barcode.Control;
import ru.torteza.io.serial.SerialPort;

public class Driver extends BaseDriver {

    /**
     * Gap in milliseconds after each line, during which a new line counts as part of the same
     * barcode.
     */
    private static final long THRESHOLD = 30L;

    /**
     * Holds at most 2000 characters; the index wraps to 0, so a longer line overwrites its own
     * start.
     */
    private final char[] buffer;
    private int index;
    private final Control control;
    private final Logger log;
    /**
     * Only decides when "Begin barcode" is logged, once per line.
     */
    private boolean wait;
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<String>();

    public Driver(String type, SerialPort port, BarOptions options, Logger log) {
        super(type, port, options, log);
        this.log = log;
        buffer = new char[2000];
        control = new LocalScannerControl();
        wait = true;
    }

    public void run() {
        log.info("Start thread");
        updateDeviceInfo(createDeviceInfo());
        updateState(0);
        StringBuilder sb = null;
        try {
            while (!Thread.currentThread().isInterrupted()) {
                // Blocks until the control pushes a finished line.
                String data = queue.take();
                log.info("Get piece: " + data);
                if (sb == null) {
                    sb = new StringBuilder(data);
                } else {
                    sb.append('\n').append(data);
                }
                Thread.sleep(THRESHOLD);
                // A non-zero index means the next line has already begun. For "AB\r" quickly
                // followed by "CD\r", index is 2 after the sleep, so "AB" is held, and the next
                // pass notifies "AB\nCD".
                if (index == 0) {
                    notifyBarcode(sb.toString());
                    sb = null;
                }
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
        log.info("Stop thread");
    }

    private class LocalScannerControl implements Control {

        public void onSymbol(char symbol) {
            // Both line-end characters end a line, so "\r\n" queues the line and then an empty
            // string.
            if (symbol == '\n' || symbol == '\r') {
                String data = new String(buffer, 0, index);
                log.debug("Data: " + data);
                index = 0;
                // Clears the old characters so a later line cannot pick up leftovers.
                Arrays.fill(buffer, '\0');
                queue.add(data);
                wait = true;
            } else {
                if (wait) {
                    log.info("Begin barcode");
                    wait = false;
                }
                log.debug("add symbol: " + symbol);
                buffer[index] = symbol;
                index = (index + 1) % buffer.length;
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public Control getControl() {
        // Hands out the single control instance, which writes into this driver's buffer and queue.
        return control;
    }
}
