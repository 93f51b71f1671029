/*
 * KkmControl that needs no reference data or configuration; neither Z-report option can ever be
 * turned on.
 */
package ru.torteza.application.kkm;

import ru.torteza.hardware.device.print.kkm.KkmControl;

/**
 * Всегда возвращает false.
 */
public class SimpleKkmControl implements KkmControl {

    @Override
    public boolean isPrintZreportWhileBufferIsNotSupported() {
        return false;
    }

    @Override
    public boolean isPrintZreportWhileBufferIsFull() {
        return false;
    }
}
