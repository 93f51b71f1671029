/*
 * Routes each accepted cash unit to one of two counting boxes based on its type. Both boxes must
 * be non-null at construction.
 */
package ru.torteza.application;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.CashObserver;

/**
 * Направлет полученные купюры и монеты в соответствующие кассеты для подсчета.
 * 
 */
public class CashCounterObserver implements CashObserver {

    private CashBox cashBox;
    private CashBox coinBox;
    
    public CashCounterObserver(CashBox cashBox, CashBox coinBox) {
        if (cashBox == null) {
            throw new IllegalArgumentException("Нуждаюсь в CashBox");
        }
        
        if (coinBox == null) {
            throw new IllegalArgumentException("Нуждаюсь в CoinBox");
        }
        
        this.cashBox = cashBox;
        this.coinBox = coinBox;
    }
    
    /**
     * cu is used without a null check; each unit goes to exactly one box.
     */
    @Override
    public void notify(CashUnit cu) {
        // тип 3 - купюра, остальное считается монетами
        if (cu.getType() == 3) {
            cashBox.addCash(cu);
        } else {
            coinBox.addCash(cu);
        }
    }
}
