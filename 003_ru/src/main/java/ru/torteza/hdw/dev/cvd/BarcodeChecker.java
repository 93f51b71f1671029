/*
 * Single test deciding whether a scanned barcode string is accepted.
 */
package ru.torteza.hdw.dev.cvd;

public interface BarcodeChecker {
  boolean accept(String barcode);
}
