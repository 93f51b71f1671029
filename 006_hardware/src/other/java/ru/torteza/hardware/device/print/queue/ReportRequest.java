/*
 * Immutable pairing of a KkmOperation with an optional ReportResultListener, passed to
 * PrinterQueue.report and reportAndWait.
 */
package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.kkm.KkmOperation;

public class ReportRequest {
    private final KkmOperation kkmOperation;
    private final ReportResultListener listener;

    /**
     * This constructor leaves listener null, so code calling getListener must handle null.
     */
    public ReportRequest(KkmOperation kkmOperation) {
        this.kkmOperation = kkmOperation;
        this.listener = null;
    }
    

    public ReportRequest(KkmOperation kkmOperation, ReportResultListener listener) {
        this.kkmOperation = kkmOperation;
        this.listener = listener;
    }

    public KkmOperation getKkmOperation() {
        return kkmOperation;
    }

    public ReportResultListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return "ReportRequest{" + "kkmOperation=" + kkmOperation + ", listener=" + listener + '}';
    }
    
    
    
}
