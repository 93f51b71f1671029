/*
 * Pairs one cash-out module with the denomination set it should dispense; CascadeOperation polls
 * these from a deque and runs each as one PayoutBySetOperation on its module.
 */
package ru.torteza.payout;

import ru.torteza.hardware.currency.set.DenominationSet;
import ru.torteza.hdw.dev.cpd.CashOutModule;

/**
 * Задание на выдачу: модуль и набор купюр
 */
class CascadePayoutTask {
    private final CashOutModule module;
    private final DenominationSet payout;

    public CascadePayoutTask(CashOutModule module, DenominationSet set) {
        this.module = module;
        this.payout = set;
    }

    public CashOutModule getModule() {
        return module;
    }

    public DenominationSet getPayout() {
        return payout;
    }
}
