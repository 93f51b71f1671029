/*
 * Polls a serial port and splits the raw byte stream on the configured stop byte. Every other byte
 * is appended as one char instead of being decoded as UTF-8 the way the generic reader does. Each
 * completed barcode is trimmed and sent to listeners, and partial text stays in the builder across
 * reads. An IO failure closes the port for reopening after a one-second pause; interruption ends
 * the loop and closes the port.
 */
package ru.torteza.hardware.bar.metrologic;

import java.io.IOException;

import org.slf4j.Logger;

import ru.torteza.hardware.bar.AbstractBarcodeReader;
import ru.torteza.hdw.dev.barcode.BarcodeScannerOptions;
import ru.torteza.io.ByteUtil;
import ru.torteza.io.util.SerialPortInfo;
import ru.torteza.io.serial.SerialPort;

final class MetrologicBarcodeReader extends AbstractBarcodeReader {

    private final SerialPort port;
    private final Logger log;
    private final BarcodeScannerOptions options;

    public MetrologicBarcodeReader(String type, SerialPort port, BarcodeScannerOptions options, Logger log) {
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
        updateInfo(createDeviceInfo());
        setStateCode(0);
        StringBuilder sb = new StringBuilder();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    if (!port.isOpen()) {
                        port.open();
                    }
                    if (port.avaliable() > 0) {
                        byte[] data = port.read(port.avaliable());
                        log.debug("<<{}", ByteUtil.toHexString(data));                        
                        for (byte b : data) {
                            // Works byte by byte, so with stop CR the bytes '1', '2', CR, '3'
                            // notify "12" and keep "3".
                            if (b == options.getStop()) {
                                notifyListeners(sb.toString().trim());
                                sb = new StringBuilder();
                            } else {
                                sb.append( (char) b);
                            }
                        }
                    } else {
                        pause(100);
                    }
                    onSuccess();
                } catch (IOException ex) {
                    onError(ex);
                    // Closed here so that the isOpen check reopens it on the next pass.
                    port.close();
                    pause(1000);
                }
            } catch (InterruptedException e) {
                // Restoring the flag lets the while test end the loop, after which the port is
                // closed.
                Thread.currentThread().interrupt();
            }
        }
        port.close();
        log.info("Stop thread");
    }

}
