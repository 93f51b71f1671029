package ru.torteza.hdw.dev.printer;

import java.io.IOException;

/**
 * Интерфейс для печати операции
 */
public interface OperationPrinter  {
    /**
     * Both calls may fail with PrintException or IOException, and callers must handle either.
     */
    void print(Operation2 source) throws PrintException, IOException;
    ReportResult getStatus() throws PrintException, IOException;

    /**
     * Makes the Z report that closes the shift; reset: the next shift is opened whatever the
     * shift rules say. A device error comes back in the result.
     */
    ReportResult makeDayReport(boolean reset);

    /**
     * Prints the day totals (X report) and leaves the shift open.
     */
    ReportResult makeDayReportWithoutReset();
}
