package ru.torteza.hdw.dev.printer;

import java.io.IOException;

/**
 * Общий интерфейс для работы с принтером
 */
public interface PrinterChannel {
    /**
     * Returns the printer used to print operations through this channel.
     */
    OperationPrinter getPrinter();
    short getDeviceType();
    void printText(String text) throws PrintException, IOException;

}
