/*
 * Answers both KkmStatusQuery checks from the point options held by ReferenceManager: isAvailable
 * returns the flag for printing a Z-report while the buffer is not supported, and hasError returns
 * the flag for printing while the buffer is full.
 */
package ru.torteza.application.kkm;

import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;
import ru.torteza.reference.ReferenceManager;

/**
 * Политика печати Z-отчета на основе настроек точки. При ошибке получения настроек возвращается false.
 */
public final class KkmPrintPolicy implements KkmStatusQuery {

    @Override
    public final boolean isAvailable() {
        boolean result;
        try {
            ReferenceManager referanceManager = ReferenceManager.getInstance();
            result = referanceManager.getPointOptions().isPrintZreportWhileBufferIsNotSupported();
        } catch (Exception e) {

            result = false;
        }
        return result;
    }

    @Override
    public final boolean hasError() {
        boolean result;
        try {
            ReferenceManager referanceManager = ReferenceManager.getInstance();
            result = referanceManager.getPointOptions().isPrintZreportWhileBufferIsFull();
        } catch (Exception e) {

            result = false;
        }
        return result;
    }

}
