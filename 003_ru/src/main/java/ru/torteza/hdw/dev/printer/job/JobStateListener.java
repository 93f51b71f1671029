/*
 * Callback fired on a job state change, with integer state codes 0 to 3 and no arguments passed to
 * onChange.
 */
package ru.torteza.hdw.dev.printer.job;

public interface JobStateListener {
    int STATE_IDLE = 0;
    int STATE_PRINTING = 1;
    int STATE_DONE = 2;
    int STATE_ERROR = 3;
    void onChange();
}
