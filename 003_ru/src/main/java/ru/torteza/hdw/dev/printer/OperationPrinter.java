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
}
