/*
 * Shared base for the serial barcode drivers. It holds the listener set, the port, the options,
 * the logger and one worker thread that runs the subclass's run loop. Subclasses decode input in
 * run and call notifyBarcode for each barcode, which passes it to every registered listener.
 */
package ru.torteza.hardware.bar;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.hdw.dev.barcode.BarcodeListener;
import ru.torteza.hdw.dev.barcode.BarcodeScanner;
import ru.torteza.hdw.dev.barcode.BarcodeScannerDriver;
import ru.torteza.hdw.dev.barcode.Control;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;

public abstract class BaseDriver extends BaseDevice implements BarcodeScanner, BarcodeScannerDriver, Runnable {

    private static final String BASE_VERSION = "c2.0.0";
    /**
     * Copy-on-write set: notifyBarcode iterates a snapshot, so listeners may be added or removed
     * during a callback, and adding the same listener twice keeps one entry.
     */
    private final Set<BarcodeListener> listeners = new CopyOnWriteArraySet<BarcodeListener>();
    private final SerialPort port;
    private final Logger log;
    private final List<Thread> threads = new LinkedList<Thread>();
    private final BarOptions options;

    public BaseDriver(String type, SerialPort port, BarOptions options, Logger log) {
        super(new DeviceId((short) 10, type, (short) 0), BASE_VERSION, log);
        this.port = port;
        this.log = log;
        this.options = options;
        // The thread targets this driver and is only created here, not started; it is handed out
        // through getThreads.
        threads.add(new Thread(this, "drv(" + type + ')'));
    }

    @Override
    public void addBarcodeListener(BarcodeListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null");
        }
        listeners.add(listener);
    }

    @Override
    public void removeBarcodeListener(BarcodeListener listener) {
        if (listener == null) {
            throw new NullPointerException("Listener is null");
        }
        listeners.remove(listener);
    }

    /**
     * Runs on the worker thread; no exception is caught, so a listener that throws stops delivery
     * to the listeners after it.
     */
    protected void notifyBarcode(String barcode) {
        log.info("Notify {}", barcode);
        for (BarcodeListener bl : listeners) {
            bl.onBarcode(barcode);
        }
    }

    @Override
    public BarcodeScanner getBarcodeScanner() {
        return this;
    }

    @Override
    public List<Thread> getThreads() {
        return threads;
    }

    @Override
    public Control getControl() {
        return null;
    }

    protected DeviceInfo createDeviceInfo() {
        DeviceId did = getDeviceId();
        DeviceInfo di = new DeviceInfo(did.getDeviceClass(), did.getType());
        di.setPort(port.asStr());
        return di;
    }
}
