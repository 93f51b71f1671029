/*
 * Reads barcodes from a serial port in a polling loop. The constructor checks its arguments and
 * reports device info at once; run then opens the port, reads whatever bytes are waiting, splits
 * them at the configured stop byte and passes each trimmed barcode to every registered listener.
 * The activity listener hears of each non-empty read before the bytes are parsed. An I/O error
 * closes the port, and the loop reopens it two seconds later; interrupting the thread ends the
 * loop and closes the port.
 */
package ru.torteza.hardware.device.scanner.cino;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfo;
import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.DeviceType;
import ru.torteza.hardware.device.scanner.BarcodeActivityListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerOptions;
import ru.torteza.hardware.device.scanner.BaseBarcodeScanner;
import ru.torteza.hardware.utils.ByteUtils;
import ru.torteza.io.serial.SerialPort;

public class CinoScanner extends BaseBarcodeScanner {

    private Logger log;
    private SerialPort port;
    private BarcodeScannerOptions options;
    private Set<BarcodeScannerListener> listeners;
    private BarcodeActivityListener activityListener;

    /**
     * Each argument is required, and a null one throws NullPointerException. The device-info
     * listener is called synchronously before this constructor returns, with the port name and a
     * fixed vendor.
     */
    public CinoScanner(SerialPort port, BarcodeScannerOptions options, DeviceInfoListener listener) {
        if (port == null) {
            throw new NullPointerException("Port not specify");
        }
        if (options == null) {
            throw new NullPointerException("Options not specify");
        }
        if (listener == null) {
            throw new NullPointerException("Listener not specify");
        }

        listeners = Collections.newSetFromMap(new ConcurrentHashMap<BarcodeScannerListener, Boolean>());
        log = Logger.getLogger("barcode");
        this.port = port;
        this.options = options;
        DeviceInfo info = new DeviceInfo(DeviceType.CinoScanner);
        info.setPort(port.getName());
        info.setVendor("FuzzyScan");
        listener.onDeviceInfo(info);


    }

    @Override
    public synchronized void addListener(BarcodeScannerListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(BarcodeScannerListener listener) {
        listeners.remove(listener);
    }

    /**
     * Called from the reading thread. The concurrent set lets removeListener, which is not
     * synchronized, change the set during this loop without a ConcurrentModificationException.
     */
    private synchronized void notifyData(String data) {
        log.debug("Notify: " + data);
        if (!listeners.isEmpty()) {
            for (BarcodeScannerListener listener : listeners) {
                listener.onData(data);
            }
        }
    }

    @Override
    public void run() {
        log.info("Start thread");
        log.info("Device type: " + DeviceType.CinoScanner);
        log.info("Serial params: " + port.getParams());

        StringBuilder sb = new StringBuilder();

        while (!Thread.currentThread().isInterrupted()) {
            try {
                try {
                    if (!port.isOpen()) {
                        port.open();
                    }

                    if (port.avaliable() > 0) {
                        if (activityListener != null) {
                            activityListener.onScannerActivity();
                        }
                        byte data[] = port.read(port.avaliable());
                        log.debug("<<" + ByteUtils.toString(data));
                        boolean noStop = true;
                        // Each stop byte ends one barcode; the rest of the chunk is scanned again
                        for (int i = 0; i < data.length; ++i) {
                            // Example with stop byte S and the chunk A B S C D: at i 2 the text AB
                            // is appended and sent, data becomes C D, and i restarts from 0 and
                            // finds no further stop.
                            if (data[i] == options.getStop()) {
                                sb.append(new String(Arrays.copyOfRange(data, 0, i), "UTF-8"));
                                data = Arrays.copyOfRange(data, i + 1, data.length);
                                notifyData(sb.toString().trim());
                                sb = new StringBuilder();
                                noStop = false;
                                i = -1;

                            }

                        }
                        // A read with no stop byte at all is sent at once as a whole barcode,
                        // including any text carried over from an earlier read; so a carried CD
                        // followed by a read of EF delivers CDEF.
                        if (noStop && data.length > 0) {
                            sb.append(new String(data, "UTF-8"));
                            notifyData(sb.toString().trim());
                            sb = new StringBuilder();

                        } else if (data.length > 0) {
                            // Bytes after the last stop byte start the next barcode and wait for
                            // the next read.
                            sb.append(new String(data, "UTF-8"));
                        }

                    } else {
                        Thread.sleep(100);
                    }

                } catch (IOException ex) {
                    log.error(ex.getMessage());
                    port.close();
                    // Closing the port before the pause makes the next pass reopen it. An
                    // interrupt during this sleep is caught by the outer handler.
                    Thread.sleep(2000);
                }
            } catch (InterruptedException ex) {
                // Restoring the interrupt flag makes the while condition false, so the loop exits
                // and the port is closed below.
                Thread.currentThread().interrupt();
            }
        }

        port.close();

        log.info("Stop thread");
    }

    @Override
    public void setActivityListener(BarcodeActivityListener listener) {
        activityListener = listener;
    }
}
