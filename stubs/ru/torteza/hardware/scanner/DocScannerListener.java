package ru.torteza.hardware.scanner;

/**
 * Part of the document scanner stand-in: receives the outcome of a scan.
 */
public interface DocScannerListener {

    void onResult(ScanResult result);

    void onError();
}
