/*
 * Passes each validator statistic event straight to the StatisticStore given at construction. The
 * store is required up front, so notify never has to check for null.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticListener;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticStore;

/**
 * Сохранение статистики работы валидатора.
 */
public class CashAcceptorStatisticObserver implements StatisticListener {

    private StatisticStore store;

    public CashAcceptorStatisticObserver(StatisticStore store) {
        if (store == null) {
            throw new IllegalArgumentException("Нуждаюсь в StatisticStore");
        }
        
        this.store = store;
    }

    @Override
    public void notify(Event event) {
        // Stores every event as received, with no filtering or batching.
        store.addEvent(event);
    }
}
