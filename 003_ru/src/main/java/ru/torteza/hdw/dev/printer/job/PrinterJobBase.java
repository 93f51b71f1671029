/*
 * Abstract base for print jobs. Subclasses implement doPrint, which may fail with PrintException
 * or IOException, and print is final so subclasses cannot replace it. The listener field is set
 * only through the private constructor.
 */
package ru.torteza.hdw.dev.printer.job;

import java.io.IOException;

import ru.torteza.hdw.dev.printer.PrintException;
import ru.torteza.hdw.dev.printer.PrinterChannel;

/**
 * Базовый класс задания печати
 */
public abstract class PrinterJobBase implements PrintJob {
    private JobStateListener listener;

    public PrinterJobBase() {
    }

    private PrinterJobBase(JobStateListener jobStateListener) {
        this.listener = jobStateListener;
    }

    private void onState(int jobState) {
    }

    @Override
    public final void print(PrinterChannel posPrinting) {

    }

    protected abstract void doPrint() throws PrintException, IOException;
}
