/*
 * Common base for the barcode drivers that follow. It keeps the serial port, options and logger,
 * holds a set of barcode listeners, and builds one thread that will run the subclass's run method.
 * Subclasses read input and call notifyBarcode, which hands each string to every registered
 * listener. The driver returns itself as the scanner, and createDeviceInfo builds the device
 * record from the device id and the formatted port settings.
 */
package ru.torteza.hardware.bar;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.barcode.BarOptions;
import ru.torteza.hdw.dev.barcode.BarcodeListener;
import ru.torteza.hdw.dev.barcode.BarcodeScanner;
import ru.torteza.hdw.dev.barcode.BarcodeScannerDriver;
import ru.torteza.hdw.dev.barcode.Control;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.utils.SerialFmt;

public abstract class BaseDriver extends BaseDevice
        implements BarcodeScanner, BarcodeScannerDriver, Runnable {

    private static final String BASE_VERSION = "c2.0.0";

    /**
     * A copy-on-write set lets listeners be added or removed from other threads while
     * notifyBarcode iterates on the driver thread; adding the same listener twice stores it once.
     */
    private final Set<BarcodeListener> listeners = new CopyOnWriteArraySet<BarcodeListener>();
    private final SerialPort port;
    private final Logger log;
    private final List<Thread> threads = new LinkedList<Thread>();
    private final BarOptions options;

    public BaseDriver(String type, SerialPort port, BarOptions options, Logger log) {
        // The device id is built with class 10 and the given type, and the base version string is
        // passed up.
        super(new DeviceId((short) 10, type, (short) 0), BASE_VERSION, log);
        this.port = port;
        this.log = log;
        this.options = options;
        // The thread uses this driver as its Runnable, so the subclass's run executes on it; it is
        // created here but not started, and is reached through getThreads.
        threads.add(new Thread(this, "drv(" + type + ")"));
    }

    /**
     * {@inheritDoc}
     */
    public void addBarcodeListener(BarcodeListener listener) {
        if (listener == null) throw new NullPointerException("Listener is null");
        listeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    public void removeBarcodeListener(BarcodeListener listener) {
        if (listener == null) throw new NullPointerException("Listener is null");
        listeners.remove(listener);
    }

    protected void notifyBarcode(String barcode) {
        log.info("Notify " + barcode);
        // Listeners run one after another on the caller's thread, and an exception from one of
        // them propagates out and skips the rest.
        for (BarcodeListener bl : listeners) {
            bl.onBarcode(barcode);
        }
    }

    /**
     * {@inheritDoc}
     */
    public BarcodeScanner getBarcodeScanner() {
        return this;
    }

    /**
     * Returns the live list itself, not a copy.
     */
    public List<Thread> getThreads() {
        return threads;
    }

    /**
     * Null means the driver takes no pushed input; the keyboard driver overrides this.
     */
    public Control getControl() {
        return null;
    }

    protected DeviceInfo createDeviceInfo() {
        DeviceId did = getDeviceId();
        DeviceInfo di = new DeviceInfo(did.getDeviceClass(), did.getType());
        // The port is formatted as given, so a subclass that passes a null port goes through this
        // call with null.
        di.setPort(SerialFmt.format(port));
        return di;
    }


}
