/*
 * Callback for cash-register events: errors tied to an operation, state changes and finished
 * reports.
 */
package ru.torteza.hardware.device.print.kkm;

import ru.torteza.operation.Operation;
import ru.torteza.srv.connector.ZReportInfo;

public interface KkmListener {

    void onError(Operation operation, String errorCode, String message);

    void onStateChanged();
    
    void onReport(ZReportInfo info);
}
