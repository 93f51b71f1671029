/*
 * Base for serial barcode readers: holds the port, the logger and one worker thread that runs this
 * object, and fans each decoded barcode out to the registered listeners. Subclasses implement
 * run() to read the port and call notifyListeners once per barcode. The same object is returned as
 * the event source, so listeners added through it reach that loop. createDeviceInfo builds the
 * device description from the device id and the port, for subclasses to report when their loop
 * starts.
 */
package ru.torteza.hardware.bar;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.barcode.BarcodeListener;
import ru.torteza.hdw.dev.barcode.BarcodeDevice;
import ru.torteza.hdw.dev.barcode.BarcodeEventSource;
import ru.torteza.hdw.dev.barcode.BarcodeScannerOptions;
import ru.torteza.hdw.dev.barcode.ScanListener2;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.util.SerialPortInfo;
import ru.torteza.io.serial.SerialPort;

public abstract class AbstractBarcodeReader extends BaseDevice implements Runnable, BarcodeEventSource, BarcodeDevice {
    
    private static final String VERSION = "c2.0.0";

    /**
     * Being a set, adding the same listener twice still notifies it once. Copy-on-write, so
     * listeners may be added or removed from other threads while a barcode is delivered.
     */
    private final Set<BarcodeListener> listeners = new CopyOnWriteArraySet<>();
    private final SerialPort port;
    private final Logger log;
    private final List<Thread> threads = new LinkedList<>();
    private BarcodeScannerOptions options;

    public AbstractBarcodeReader(String type, SerialPort port, BarcodeScannerOptions options, Logger log) {
        super(new DeviceId((short) 10, type, (short) 0), VERSION, log);
        this.port = port;
        this.log = log;
        // The thread runs this object's run() and is named after the type; it is created but not
        // started here, and getThreads hands the list out.
        threads.add(new Thread(this, "drv("+type+")"));
    }

    @Override
    public final void addListener(BarcodeListener listener) {
        listeners.add(listener);
    }

    @Override
    public final void removeListener(BarcodeListener listener) {
        // Null is rejected here, while addListener passes its argument straight to the set.
        if (listener == null) {
            throw new NullPointerException("Listener is null");
        }
        listeners.remove(listener);
    }

    /**
     * Runs on the reader thread.
     */
    protected final void notifyListeners(String barcode) {
        log.info("Notify {}", barcode);
        for (BarcodeListener listener : listeners ) {
            listener.onBarcode(barcode);
        }
    }

    @Override
    public final BarcodeEventSource getEventSource() {
        return this;
    }

    @Override
    public final List<Thread> getThreads() {
        return threads;
    }

    @Override
    public ScanListener2 getScanListener() {
        // Serial readers take no per-character input, so this returns null; the keyboard reader
        // overrides it.
        return null;
    }

    protected final DeviceInfo createDeviceInfo() {
        DeviceId id = getDeviceId();
        DeviceInfo info = new DeviceInfo(id.getDeviceClass(), id.getType());
        info.setPort(SerialPortInfo.describe(port));
        return info;
    }

}
