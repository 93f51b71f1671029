/*
 * Immutable settings for a card dispenser: main and reject box capacities, a reject timeout, and
 * whether a barcode scanner is fitted and whether barcodes are checked. Values are stored as
 * given, with no range checks.
 */
package ru.torteza.hdw.dev.cvd;

public class CvdOptions {

    /**
     * Fallback returned by CardDispenserFactory.createDefaultOptionsQuietly: main box 100, reject
     * box 20, timeout 30, no barcode scanner and no barcode check.
     */
    public static final CvdOptions DEFAULT = new CvdOptions(100, 20, 30, false, false);
    private final int mainBoxCapacity;
    private final int rejectBoxCapacity;
    private final int rejectTimeout;
    private final boolean hasBarcodeScanner;
    private final boolean checkBarcode;

    public CvdOptions(int mainBoxCapacity, int rejectBoxCapacity, int rejectTimeout, boolean hasBarcodeScanner, boolean checkBarcode) {
        this.mainBoxCapacity = mainBoxCapacity;
        this.rejectBoxCapacity = rejectBoxCapacity;
        this.rejectTimeout = rejectTimeout;
        this.hasBarcodeScanner = hasBarcodeScanner;
        this.checkBarcode = checkBarcode;
    }

    public int getMainBoxCapacity() {
        return mainBoxCapacity;
    }

    public int getRejectBoxCapacity() {
        return rejectBoxCapacity;
    }

    public int getRejectTimeout() {
        return rejectTimeout;
    }

    public boolean isCheckBarcode() {
        return checkBarcode;
    }

    public boolean isHasBarcodeScanner() {
        return hasBarcodeScanner;
    }

    @Override
    public String toString() {
        return "CvdOptions{"
                + "mainBoxCapacity=" + mainBoxCapacity
                + ", rejectBoxCapacity=" + rejectBoxCapacity
                + ", rejectTimeout=" + rejectTimeout
                + ", hasBarcodeScanner=" + hasBarcodeScanner
                + ", checkBarcode=" + checkBarcode
                + '}';
    }
}
