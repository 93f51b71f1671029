package ru.torteza.hdw.dev.barcode;

/**
 * The input side of a scanner that types its barcodes: it is given each character read, and
 * told of an input error.
 */
public interface BarcodeControl {

    void onSymbol(char symbol);

    void onError(String message);
}
