/*
 * Polls a serial port, decodes each chunk of bytes as UTF-8 and splits it on the configured stop
 * character into barcodes. Any trailing fragment stays in a builder until a later chunk completes
 * it. Each finished barcode is trimmed and passed to notifyListeners. On a port failure the error
 * is reported and the port is closed, then reopened on a later pass; interruption ends the loop
 * and closes the port.
 */
package ru.torteza.hardware.bar.generic;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;

import ru.torteza.hardware.bar.AbstractBarcodeReader;
import ru.torteza.hdw.dev.barcode.BarcodeScannerOptions;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.util.SerialPortInfo;
import ru.torteza.io.serial.SerialPort;

final class GenericBarcodeReader extends AbstractBarcodeReader {

    private final SerialPort port;
    private final Logger log;
    private final BarcodeScannerOptions options;

    public GenericBarcodeReader(String type, SerialPort port, BarcodeScannerOptions options, Logger log) {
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
    public final void run() {
        log.info("Start thread");
        log.info("Device type: {}", getDeviceId().getType());
        log.info("Serial params: {}", SerialPortInfo.describe(port));
        // Device info is reported and the state is set once per thread start, before any data is
        // read.
        updateInfo(createDeviceInfo());
        setStateCode(0);
        StringBuilder sb = new StringBuilder();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    // An IOException below closes the port, so this reopens it on the next pass.
                    if (!port.isOpen()) {
                        port.open();
                    }
                    if (port.avaliable() > 0) {
                        byte[] data = port.read(port.avaliable());
                        log.debug("<<{}", ByteUtil.toHexString(data));
                        String str = new String(data, StandardCharsets.UTF_8);
                        // Each stop in a chunk ends a barcode. With stop CR and "12" already
                        // held, chunk "3\r" notifies "123", and chunk "3\r45\r6" notifies "123"
                        // and "45" and keeps "6".
                        int stop = str.indexOf(options.getStop());
                        if (stop < 0) {
                            sb.append(str);
                        } else {
                            int start = 0;
                            do {
                                sb.append(str.substring(start, stop));
                                notifyListeners(sb.toString().trim());
                                sb = new StringBuilder();
                                // Skips the single stop character, so the next search starts just
                                // after it.
                                start = stop + 1;
                            } while ((stop = str.indexOf(options.getStop(), start)) >= 0);
                            // Text after the last stop, possibly empty, is kept for the next
                            // chunk.
                            sb.append(str.substring(start));
                        }
                    } else {
                        // With nothing waiting, the thread sleeps 100 ms instead of spinning on
                        // the port.
                        pause(100);
                    }
                    onSuccess();
                } catch (IOException ex) {
                    onError(ex);
                    // Closing forces a fresh open on the next pass, after a one-second back-off.
                    port.close();
                    pause(1000);
                }
            } catch (InterruptedException e) {
                // pause is interruptible; restoring the flag makes the while test end the loop, so
                // the port is closed below.
                Thread.currentThread().interrupt();
            }
        }
        port.close();
        log.info("Stop thread");
    }

}
