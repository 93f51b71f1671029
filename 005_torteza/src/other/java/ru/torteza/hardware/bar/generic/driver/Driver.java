/*
 * Polls a serial port, decodes each chunk as UTF-8, splits the text on the configured stop
 * character, and notifies each trimmed barcode through the base class. Text after the last stop
 * carries over to the next read. After an I/O error it reports the error, closes the port and
 * retries a second later, reopening at the top of the loop. The loop ends when the thread is
 * interrupted, and the port is closed on the way out.
 */
package ru.torteza.hardware.bar.generic.driver;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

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
        // These checks run only after super has stored the same arguments in BaseDriver.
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
                    // The port is opened lazily here, and after an error it is reopened on the
                    // next pass because the error handler closes it.
                    if (!port.isOpen()) {
                        port.open();
                    }
                    if (port.avaliable() > 0) {
                        // Reads exactly the count reported as available at that moment.
                        byte[] data = port.read(port.avaliable());
                        log.debug("<<" + BU.toString(data));
                        String str = new String(data, StandardCharsets.UTF_8);
                        // Each stop character in a chunk ends a barcode. With '\r' as stop,
                        // pending "12" plus chunk "3\r45\r6" notifies "123" and "45" and keeps
                        // "6" for the next barcode.
                        int index = str.indexOf(options.getStop());
                        if (index < 0) {
                            sb.append(str);
                        } else {
                            int start = 0;
                            do {
                                sb.append(str.substring(start, index));
                                // Two stop characters in a row produce an empty string here, and
                                // it is still notified.
                                notifyBarcode(sb.toString().trim());
                                sb = new StringBuilder();
                                start = index + 1;
                            } while ((index = str.indexOf(options.getStop(), start)) >= 0);
                            // Whatever follows the last stop becomes the pending text; for
                            // "3\r45\r6" that is "6".
                            sb.append(str.substring(start));
                        }
                    } else {
                        // Idle poll: with no bytes waiting, the loop checks again after 100 ms.
                        sleep(100);
                    }
                    // Success is reported on every pass that did not throw, idle passes included.
                    onConnSuccess();
                } catch (IOException ex) {
                    onConnError(ex);
                    port.close();
                    // The one-second pause keeps a missing or failing port from being reopened in
                    // a tight loop.
                    sleep(1000);
                }
            } catch (InterruptedException ex) {
                // Restoring the flag makes the while condition false, so the loop exits and the
                // port is closed below.
                Thread.currentThread().interrupt();
            }
        }
        port.close();
        log.info("Stop thread");
    }

}
