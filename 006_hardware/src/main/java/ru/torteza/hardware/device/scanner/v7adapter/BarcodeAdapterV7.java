/*
 * Bridges a scanner driver built by name from BarcodeFactory into the application's
 * BaseBarcodeScanner API. Callers may register listeners at any time; until run() has built the
 * driver, additions and removals are queued and then applied in one pass. run() then starts the
 * driver's threads and parks until this thread is interrupted, after which it interrupts and joins
 * them. Inner adapters translate driver barcode and device-info callbacks into the application's
 * listener and DeviceInfo types.
 */
package ru.torteza.hardware.device.scanner.v7adapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.DeviceInfoListener;
import ru.torteza.hardware.device.scanner.BarcodeActivityListener;
import ru.torteza.hardware.device.scanner.BarcodeScannerListener;
import ru.torteza.hardware.device.scanner.BaseBarcodeScanner;
import ru.torteza.hdw.CreatingException;
import ru.torteza.hdw.dev.barcode.BarcodeFactory;
import ru.torteza.hdw.dev.barcode.BarcodeListener;
import ru.torteza.hdw.dev.barcode.BarcodeScanner;
import ru.torteza.hdw.dev.barcode.BarcodeScannerDriver;
import ru.torteza.hdw.handling.DeviceInfo;
import ru.torteza.io.serial.SerialPort;

public class BarcodeAdapterV7 extends BaseBarcodeScanner {

    private final Logger log = Logger.getLogger("barcode");
    private final String driverName;
    private final SerialPort port;
    private final DeviceInfoListener listener;
    /**
     * Keeps the wrapper created for each caller listener so removeListener can hand the driver the
     * same BarcodeListener object that was registered.
     */
    private final Map<BarcodeScannerListener, BarcodeListenerAdapter> listeners = new HashMap<BarcodeScannerListener, BarcodeListenerAdapter>();
    /**
     * Wrappers added before the driver exists; flushed and cleared under the instance lock in
     * run().
     */
    private final List<BarcodeListenerAdapter> addOnStartListeners = new ArrayList<BarcodeListenerAdapter>();
    /**
     * Wrappers removed before the driver exists; subtracted from the pending additions when run()
     * flushes them.
     */
    private final List<BarcodeListenerAdapter> removeOnStartListeners = new ArrayList<BarcodeListenerAdapter>();
    private BarcodeScanner barcodeScanner;
    private BarcodeScannerDriver driver;

    public BarcodeAdapterV7(String driverName, SerialPort port, DeviceInfoListener listener) {
        this.driverName = driverName;
        this.port = port;
        this.listener = listener;
    }

    @Override
    public synchronized void addListener(BarcodeScannerListener listener) {
        BarcodeListenerAdapter listenerAdapter = new BarcodeListenerAdapter(listener);
        // barcodeScanner is assigned only in run(), so null means the driver is not built yet, or
        // building it failed, in which case the wrapper stays queued.
        if (barcodeScanner != null) {
            barcodeScanner.addBarcodeListener(listenerAdapter);
        } else {
            addOnStartListeners.add(listenerAdapter);
        }
        listeners.put(listener, listenerAdapter);
    }

    @Override
    public synchronized void removeListener(BarcodeScannerListener listener) {
        BarcodeListenerAdapter adaptedListener = listeners.get(listener);
        if (adaptedListener != null) {
            if (barcodeScanner != null) {
                barcodeScanner.removeBarcodeListener(adaptedListener);
            } else {
                // The wrapper is also left in the pending-add list; run() subtracts this list
                // before registering anything.
                removeOnStartListeners.add(adaptedListener);
            }
            // Only mapped listeners are handled, so removing an unknown or already removed
            // listener does nothing.
            listeners.remove(listener);
        }
    }

    @Override
    public void setActivityListener(BarcodeActivityListener listener) {
    }

    @Override
    public void run() {
        log.info("Запущен поток адаптера сканера.");

        try {
            log.info("Пробую создать драйвер " + driverName);
            // If creation fails, run() returns without starting threads and barcodeScanner stays
            // null.
            driver = BarcodeFactory.createDriver(driverName, port, log);
            barcodeScanner = driver.getBarcodeScanner();
            barcodeScanner.addDeviceInfoListener(new DeviceInfoListenerAdapter(listener));
        } catch (CreatingException ex) {
            log.error("Не могу создать драйвер сканера. Работа сканера невозможна", ex);
            return;
        }
        
        log.info("Добавляю слушателей сканера штрихкодов");
        synchronized (this) {
            // Matching is by identity, since the wrapper does not override equals: adding L then
            // removing L before start puts the same wrapper in both lists, so it is never
            // registered, while re-adding L makes a new wrapper that survives.
            addOnStartListeners.removeAll(removeOnStartListeners);
            for (BarcodeListener bsl : addOnStartListeners) {
                barcodeScanner.addBarcodeListener(bsl);
            }
            addOnStartListeners.clear();
            removeOnStartListeners.clear();
        }

        log.info("Запускаю потоки сканера.");
        List<Thread> threads = driver.getThreads();
        for (Thread thread : threads) {
            thread.start();
        }
        // Block until this adapter thread is interrupted, then stop the driver threads
        while (!Thread.currentThread().isInterrupted()) {
            try {
                // wait() needs the monitor of the object it is called on; the loop re-waits after
                // any wakeup that is not an interrupt.
                synchronized (Thread.currentThread()) {
                    Thread.currentThread().wait();
                }
            } catch (InterruptedException ex) {
                log.error("Прерван поток адаптера сканера.", ex);
                break;
            }
        }
        for (Thread thread : threads) {
            thread.interrupt();
        }
        // All threads are interrupted first so they can wind down together; an interrupt during a
        // join is logged and the next thread is still joined.
        for (Thread thread : threads) {
            try {
                log.info("Завершаю поток сканера: " + thread);
                thread.join();
                log.info("Поток сканера завершен.");
            } catch (InterruptedException ex) {
                log.error("Ошибка при завершении потока сканера", ex);
            }
        }
    }

    private class BarcodeListenerAdapter implements BarcodeListener {

        private final BarcodeScannerListener listener;

        public BarcodeListenerAdapter(BarcodeScannerListener bsl) {
            listener = bsl;
        }

        public void onBarcode(String string) {
            listener.onData(string);
        }
    }

    private class DeviceInfoListenerAdapter implements ru.torteza.hdw.handling.DeviceInfoListener {

        private final DeviceInfoListener listener;

        public DeviceInfoListenerAdapter(DeviceInfoListener listener) {
            this.listener = listener;
        }

        public void onDeviceInfo(DeviceInfo di) {
            // Driver DeviceInfo is copied field by field into a new application DeviceInfo before
            // it is passed to the listener.
            ru.torteza.hardware.device.DeviceInfo info = new ru.torteza.hardware.device.DeviceInfo(di.getDeviceClass(), di.getDeviceType());
            info.setFirmware(di.getFirmware());
            info.setFirmware1(di.getFirmware1());
            info.setFirmware2(di.getFirmware2());
            info.setInfo(di.getInfo());
            info.setHasUpdate(di.isHasUpdate());
            info.setModel(di.getModel());
            info.setPort(di.getPort());
            info.setProto(di.getProto());
            info.setSerial(di.getSerial());
            info.setVendor(di.getVendor());

            listener.onDeviceInfo(info);
        }
    }
}
