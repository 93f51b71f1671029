/*
 * Supplies a printer's current PosStatus; the model API classes delegate their status calls to it.
 */
package ru.torteza.hardware.pos;

import java.io.IOException;

import ru.torteza.hdw.dev.printer.pos.PosStatus;

public interface PosStatusProvider {
    PosStatus getStatus() throws IOException;
}
