package ru.torteza.hdw.dev.barcode;

/**
 * Receives each barcode that a reader has scanned.
 */
public interface BarcodeListener {

    void onBarcode(String barcode);
}
