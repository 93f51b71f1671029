/*
 * Base for spooler jobs that wraps the subclass's _print step with state notices to an optional
 * listener. print reports 1 before the work and 2 after it. Any exception or error becomes state 3
 * instead of reaching the caller, so without a listener a failure is not visible outside the job.
 */
package ru.torteza.hdw.dev.printer.spooler;

import java.io.IOException;

import ru.torteza.hdw.dev.printer.PrintException;
import ru.torteza.hdw.dev.printer.PrintModule;

public abstract class BasePrinterJob implements PrinterJob {

    private JobStateListener jobStateListener;

    public BasePrinterJob() {
    }

    public BasePrinterJob(JobStateListener jobStateListener) {
        this.jobStateListener = jobStateListener;
    }

    // Job states: 1 - started, 2 - finished, 3 - failed
    @Override
    public void print(PrintModule printer) {
        try {
            notifyState(1);
            _print(printer);
            notifyState(2);
        } catch (IOException | PrintException ex) {
            notifyState(3);
        } catch (Throwable ex) {
            notifyState(3);
        }
    }

    protected abstract void _print(PrintModule printer) throws PrintException, IOException;

    private void notifyState(int state) {
        if (jobStateListener != null) {
            jobStateListener.onState(state);
        }
    }
}
