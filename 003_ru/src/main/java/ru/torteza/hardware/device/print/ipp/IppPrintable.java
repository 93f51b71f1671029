package ru.torteza.hardware.device.print.ipp;

import java.awt.print.Printable;

/**
 * Печать поверх IPP протокола
 */
public interface IppPrintable extends Printable {

    /**
     * Проинициализировать генератор данных
     * @param options - обшие опции печати
     * @param printWidth - ширина печати
     * @param text - текст для печати (в формате HTML!)
     */
    void configure(IppPrinterOptions options, int printWidth, String text);

}
