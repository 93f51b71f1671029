package ru.torteza.hdw.dev.cvd.machine;

import ru.torteza.hdw.dev.barcode.BarcodeConfiguration;

/**
 * The outside barcode scanner of a dispenser and the pattern every issued card's barcode must match
 * (none: any barcode passes).
 */
public class BarcodeConfig {

    private BarcodeConfiguration extBarcodeScanner;
    private String validateRegex;

    public BarcodeConfiguration getExtBarcodeScanner() {
        return extBarcodeScanner;
    }

    public void setExtBarcodeScanner(BarcodeConfiguration extBarcodeScanner) {
        this.extBarcodeScanner = extBarcodeScanner;
    }

    public String getValidateRegex() {
        return validateRegex;
    }

    public void setValidateRegex(String validateRegex) {
        this.validateRegex = validateRegex;
    }

    @Override
    public String toString() {
        return "BarcodeConfig{extBarcodeScanner=" + extBarcodeScanner + ", validateRegex='" + validateRegex + "'}";
    }
}
