/*
 * Holds how many of the last reports to request, plus an optional listener for the result; the
 * one-argument constructor leaves the listener null.
 */
package ru.torteza.hardware.device.print.kkm;

import ru.torteza.hardware.device.print.queue.ReportResultListener;

public class LastReportsReqest {
    private ReportResultListener listener;
    private int count;

    public LastReportsReqest(int count) {
        this.count = count;
    }

    public LastReportsReqest(int count, ReportResultListener listener) {
        this.listener = listener;
        this.count = count;
    }

    public ReportResultListener getListener() {
        return listener;
    }

    public int getCount() {
        return count;
    }
}
