/*
 * Reads a serial barcode scanner as UTF-8 text and splits it into barcodes at the configured stop
 * character. The worker loop reopens the port when needed and drains the available bytes. A
 * partial barcode is carried across reads in a StringBuilder until its stop arrives. On an I/O
 * error the loop reports it, closes the port and retries after a second.
 */
package ru.torteza.hardware.bar.generic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

import ru.torteza.hardware.bar.BaseDriver;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.SerialFmt;

class Driver extends BaseDriver {

    /**
     * Own copies, because BaseDriver keeps its fields private.
     */
    private final SerialPort port;
    private final Logger log;
    private final BarOptions options;

    public Driver(String type, SerialPort port, BarOptions options, Logger log) {
        super(type, port, options, log);
        if (port == null) {
            throw new NullPointerException("SerialPort is null");
        }
        if (options == null) {
            throw new NullPointerException("BarcodeScannerOptions is null");
        }
        if (log == null) {
            throw new NullPointerException("Logger is null");
        }
        this.port = port;
        this.options = options;
        this.log = log;
    }

    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: {}", getDeviceId().getType());
        log.info("Serial params: {}", SerialFmt.format(port));
        updateDeviceInfo(createDeviceInfo());
        updateState(0);

        StringBuilder sb = new StringBuilder();
        // Ends only when the thread is interrupted, either from outside or by an interrupted sleep
        // restoring the flag below.
        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    if (!port.isOpen()) {
                        port.open();
                    }
                    if (port.avaliable() > 0) {
                        byte[] data = port.read(port.avaliable());
                        log.debug("<<{}", ByteUtil.toString(data));
                        String str = new String(data, StandardCharsets.UTF_8);
                        int index;
                        // Example with stop '\r': sb holds "12" and the read gives "34\r56", so
                        // "1234" is notified and sb keeps "56". With no stop in the chunk, the
                        // whole chunk is appended and waits for the next read.
                        if ((index = str.indexOf(options.getStop())) < 0) {
                            sb.append(str);
                        } else {
                            // Text before each stop ends a barcode; text after the last stop
                            // starts the next one.
                            int start = 0;
                            do {
                                sb.append(str.substring(start, index));
                                notifyBarcode(sb.toString().trim());
                                sb = new StringBuilder();
                                // Advances by one character, so the stop is taken to be a single
                                // char.
                                start = index + 1;
                            } while ((index = str.indexOf(options.getStop(), start)) >= 0);
                            sb.append(str.substring(start));
                        }
                    } else {
                        sleep(100);
                    }
                    // Reported after every pass that did not throw, idle passes included.
                    onConnSuccess();
                } catch (IOException ex) {
                    onConnError(ex);
                    port.close();
                    sleep(1000);
                }
            } catch (InterruptedException ex) {
                // Restores the flag that the interrupted sleep cleared, so the while condition
                // ends the loop.
                Thread.currentThread().interrupt();
            }
        }
        // Closed on exit; any partial barcode still in sb is dropped.
        port.close();
        log.info("Stop thread");
    }
}
