/*
 * Reads a serial barcode scanner byte by byte and ends a barcode at each byte equal to the
 * configured stop value. The worker loop opens the port when it is closed, drains the available
 * bytes and keeps unfinished barcode text between reads. On an I/O error it reports the error,
 * closes the port and retries after a second.
 */
package ru.torteza.hardware.bar.metrologic;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.bar.BaseDriver;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.SerialFmt;

class Driver extends BaseDriver {

    /**
     * Own copies, since BaseDriver's fields are private.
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
        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    if (!port.isOpen()) {
                        port.open();
                    }
                    if (port.avaliable() > 0) {
                        byte[] data = port.read(port.avaliable());
                        log.debug("<<{}", ByteUtil.toString(data));
                        // Each byte becomes one char with no charset decoding. Example with stop
                        // 13: the bytes '4','2',13,'7' notify "42" and leave "7" pending.
                        for (byte b : data) {
                            if (b == options.getStop()) {
                                // The text is trimmed, so surrounding whitespace is dropped; two
                                // stops in a row notify an empty string.
                                notifyBarcode(sb.toString().trim());
                                sb = new StringBuilder();
                            } else {
                                sb.append((char) b);
                            }
                        }
                    } else {
                        sleep(100);
                    }
                    // Reported after each pass that did not throw, idle ones included.
                    onConnSuccess();
                } catch (IOException ex) {
                    onConnError(ex);
                    port.close();
                    sleep(1000);
                }
            } catch (InterruptedException ex) {
                // Puts back the flag that the interrupted sleep cleared, so the loop exits.
                Thread.currentThread().interrupt();
            }
        }
        port.close();
        log.info("Stop thread");
    }
}
