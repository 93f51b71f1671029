/*
 * Turns the raw bytes read from a card into their text form.
 */
package ru.torteza.hdw.dev.idr;

public interface DataFormatter {
    String format(byte[] rdc);
}
