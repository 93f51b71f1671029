/*
 * Hands a scanned barcode from the scanner's callback thread to a thread waiting for it. onBarcode
 * stores the value under a shared lock and wakes any waiters, clear forgets the stored value
 * before a new wait, and awaitBarcode returns the stored barcode.
 */
package ru.torteza.hdw.dev.cvd;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.dev.barcode.BarcodeListener;

public class BarcodeReader implements BarcodeListener {
    private static final Logger LOG = LoggerFactory.getLogger("ru.torteza.hdw.dev.cvd.ExtBarcodeReader");

    private final Object lock = new Object();

    private String barcode;

    @Override
    public void onBarcode(String barcode) {
        LOG.info("onBarcode: {}", barcode);
        synchronized (lock) {
            this.barcode = barcode;
            lock.notifyAll();
        }
    }

    public void clear() {
        synchronized (lock) {
            barcode = null;
        }
    }

    public String awaitBarcode(long timeoutMillis) throws InterruptedException {
        synchronized (lock) {
            // Waits only when nothing is stored yet, and then just once for at most timeoutMillis;
            // if no barcode arrives in time, the method returns null.
            if (this.barcode == null) lock.wait(timeoutMillis);
        }

        LOG.info("Barcode value: {}", barcode);

        return this.barcode;
    }
}
