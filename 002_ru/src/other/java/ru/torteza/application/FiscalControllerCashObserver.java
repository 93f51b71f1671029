/*
 * Registers each accepted cash unit with the fiscal controller, when one is configured, as its
 * basic nominal sum times 100, so a basic sum of 10 registers 1000.
 */
package ru.torteza.application;

import ru.torteza.app.TermEnv;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashObserver;

/**
 * Суммы приема
 * 
 *
 */
public class FiscalControllerCashObserver implements CashObserver {

    public void notify(CashUnit cu) {
        if (TermEnv.getFiscalController() != null) {
            TermEnv.getFiscalController().registerCashIn(cu.getNominal().getBasicSum() * 100);
        }
    }
}
