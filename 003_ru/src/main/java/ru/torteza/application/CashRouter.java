/*
 * Splits accepted cash units between two storage boxes by unit type. Type 3 goes to the note box,
 * and every other type goes to the coin box.
 */
package ru.torteza.application;

import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.cashin.CashBox;
import ru.torteza.hardware.device.cashin.CashUnitListener;

/**
 * Маршрутизатор зачисленных средств в дополнительные коллекторы
 */
public final class CashRouter implements CashUnitListener {

    /** Хранилище купюр */
    private CashBox cashBox;

    /** Хранилище монет */
    private CashBox coinBox;

    /**
     * Both boxes are required here so that accept never has to check for null. A missing box fails
     * construction with IllegalArgumentException.
     */
    public CashRouter(CashBox cash, CashBox coins) {
        if(cash == null)
            throw new IllegalArgumentException("Нуждаюсь в CashBox");
        if(coins == null)
            throw new IllegalArgumentException("Нуждаюсь в CoinBox");
        cashBox = cash;
        coinBox = coins;
    }

    /**
     * Принимаем средства и распределяем по коллекторам
     */
    @Override
    public void accept(CashUnit unit) {
        // тип 3 - купюра
        if(unit.getType() == 3)
            cashBox.addCash(unit);
        else
            coinBox.addCash(unit);
    }
}
