/*
 * Records the callbacks it receives so a caller can read them afterwards. Each onResult or onError
 * overwrites the previous value, and completed stays null until onComplete sets it.
 */
package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.kkm.ReportResult;

public final class KkmCallbackResult implements KkmListener {
    private ReportResult result;
    private Exception error;
    private Boolean completed;

    @Override
    public void onResult(ReportResult reportResult) {
        this.result = reportResult;
    }

    @Override
    public void onError(Exception e) {
        this.error = e;
    }

    @Override
    public void onComplete() {
        completed = true;
    }

    public Exception getError() {
        return error;
    }

    public ReportResult getResult() {
        return result;
    }

    private Boolean getCompleted() {
        return completed;
    }
}
