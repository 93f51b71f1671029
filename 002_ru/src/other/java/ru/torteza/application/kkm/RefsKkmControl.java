/*
 * Answers both Z-report questions from the point options held by ReferenceManager.
 */
package ru.torteza.application.kkm;

import ru.torteza.hardware.device.print.kkm.KkmControl;
import ru.torteza.reference.ReferenceManager;

public class RefsKkmControl implements KkmControl {

    public RefsKkmControl() {
    }

    @Override
    public boolean isPrintZreportWhileBufferIsNotSupported() {
        try {
            return ReferenceManager.getInstance().getPointOptions().isPrintZreportWhileBufferIsNotSupported();
        } catch (Exception ex) {
            // Any exception while reading the options yields false, the same answer
            // SimpleKkmControl always gives.
            return false;
        }
    }

    @Override
    public boolean isPrintZreportWhileBufferIsFull() {
        try {
            return ReferenceManager.getInstance().getPointOptions().isPrintZreportWhileBufferIsFull();
        } catch (Exception ex) {
            // Same false fallback on any exception.
            return false;
        }
    }

}
