/*
 * Holds a KKM operation and an optional listener in final fields. The one-argument constructor
 * leaves the listener null, so consumers must allow for null; NoOpKkmListener can be passed
 * instead to ignore callbacks.
 */
package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.kkm.KkmOperation;

public final class ReportRequest {
    private final KkmOperation operation;
    private final KkmListener listener;

    public ReportRequest(KkmOperation kkmOperation) {
        this.operation = kkmOperation;
        this.listener = null;
    }

    public ReportRequest(KkmOperation kkmOperation, KkmListener listener) {
        this.operation = kkmOperation;
        this.listener = listener;
    }

    public KkmOperation getOperation() {
        return operation;
    }

    public KkmListener getListener() {
        return listener;
    }

    @Override
    public String toString() {
        return "ReportRequest{" + "kkmOperation=" + operation + ", listener=" + listener + '}';
    }
}
