/*
 * Lists four printer kinds: PosPrinter, IppPrinter, Kkm and KkmOnline.
 */
package ru.torteza.hardware.device.print;

public enum PrinterType {
    PosPrinter, IppPrinter, Kkm, KkmOnline;
}
