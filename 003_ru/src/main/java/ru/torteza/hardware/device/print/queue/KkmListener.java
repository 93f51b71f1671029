/*
 * Callbacks for a KKM request: a result, an error and completion.
 */
package ru.torteza.hardware.device.print.queue;

import ru.torteza.hardware.device.print.kkm.ReportResult;

public interface KkmListener {
    void onResult(ReportResult reportResult);

    void onError(Exception e);

    void onComplete();
}
