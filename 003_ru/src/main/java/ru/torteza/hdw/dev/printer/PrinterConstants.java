/*
 * Has no members; the private constructor stops any instance from being created.
 */
package ru.torteza.hdw.dev.printer;

public final class PrinterConstants {
    private PrinterConstants() {
    }
}
