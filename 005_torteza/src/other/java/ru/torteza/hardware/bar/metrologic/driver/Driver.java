/*
 * Polls a serial port the same way as the generic driver, but splits on the stop value byte by
 * byte without any charset decoding. Each non-stop byte becomes one char, and each stop value
 * notifies the trimmed pending text. An I/O error is reported, the port is closed, and the loop
 * waits a second before reopening it. An interrupt ends the loop and closes the port.
 */
package ru.torteza.hardware.bar.metrologic.driver;

import java.io.IOException;

import org.apache.log4j.Logger;

import ru.torteza.hardware.bar.BaseDriver;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.BU;
import ru.torteza.io.utils.SerialFmt;

public class Driver extends BaseDriver {

    private final SerialPort port;
    private final Logger log;
    private final BarOptions options;

    public Driver(String type, SerialPort port, BarOptions options, Logger log) {
        super(type, port, options, log);
        // These checks run only after super has stored the same arguments.
        if (port == null) throw new NullPointerException("SerialPort is null");
        if (options == null) throw new NullPointerException("BarcodeScannerOptions is null");
        if (log == null) throw new NullPointerException("Logger is null");
        this.port = port;
        this.options = options;
        this.log = log;
    }

    public void run() {
        log.info("Start thread");
        log.info("Device type: " + getDeviceId().getType());
        log.info("Serial params: " + SerialFmt.format(port));
        updateDeviceInfo(createDeviceInfo());
        updateState(0);
        StringBuilder sb = new StringBuilder();
        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    // Opens the port on first use and again after the error handler has closed it.
                    if (!port.isOpen()) {
                        port.open();
                    }
                    if (port.avaliable() > 0) {
                        byte[] data = port.read(port.avaliable());
                        log.debug("<<" + BU.toString(data));
                        // With stop '\r', pending "12" and bytes "3\r4", "123" is notified and "4"
                        // stays pending.
                        for (byte b : data) {
                            if (b == options.getStop()) {
                                // Consecutive stop bytes notify an empty string.
                                notifyBarcode(sb.toString().trim());
                                sb = new StringBuilder();
                            } else {
                                sb.append((char) b);
                            }
                        }
                    } else {
                        // Waits 100 ms before polling again when nothing is waiting.
                        sleep(100);
                    }
                    // Success is reported after every pass that did not throw.
                    onConnSuccess();
                } catch (IOException ex) {
                    onConnError(ex);
                    port.close();
                    sleep(1000);
                }
            } catch (InterruptedException ex) {
                // Restoring the flag ends the loop, so the port is closed below.
                Thread.currentThread().interrupt();
            }
        }
        port.close();
        log.info("Stop thread");
    }

}
