/*
 * Forwards each accepted cash unit to the fiscal controller as a cash-in amount, and does nothing
 * when no fiscal controller is available.
 */
package ru.torteza.application;

import ru.torteza.app.AppServices;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashUnitListener;

/**
 * Регистрация внесенных купюр в фискальном контроллере
 */
public final class CashInRegistrar implements CashUnitListener {

    @Override
    public final void accept(final CashUnit cu) {
        if (AppServices.getFiscalController() != null){
            // The nominal's basic sum is multiplied by 100, so a basic sum of 50 is registered as
            // 5000.
            AppServices.getFiscalController().registerCashIn(cu.getNominal().getBasicSum() * 100);
        }
    }
}
