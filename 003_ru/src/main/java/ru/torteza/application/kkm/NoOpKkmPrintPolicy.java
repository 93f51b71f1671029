/*
 * Implements KkmStatusQuery with both checks fixed at false, so no settings are read and no state
 * is ever reported.
 */
package ru.torteza.application.kkm;

import ru.torteza.hardware.device.print.kkm.KkmStatusQuery;

/**
 * Политика печати Z-отчета, всегда возвращающая false
 */
public final class NoOpKkmPrintPolicy implements KkmStatusQuery {

    @Override
    public final boolean isAvailable() {
        return false;
    }

    @Override
    public final boolean hasError() {
        return false;
    }
}
