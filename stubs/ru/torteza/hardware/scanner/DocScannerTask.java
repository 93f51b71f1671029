package ru.torteza.hardware.scanner;

/**
 * Part of the document scanner stand-in: one scan, the document type, how long to wait (s) and
 * who gets the result.
 */
public class DocScannerTask {

    private final String documentType;
    private final int timeout;
    private final DocScannerListener listener;

    public DocScannerTask(String documentType, int timeout, DocScannerListener listener) {
        if (listener == null) throw new IllegalArgumentException("Listener is null");
        this.documentType = documentType;
        this.timeout = timeout;
        this.listener = listener;
    }

    public String getDocumentType() {
        return documentType;
    }

    public int getTimeout() {
        return timeout;
    }

    public DocScannerListener getListener() {
        return listener;
    }
}
