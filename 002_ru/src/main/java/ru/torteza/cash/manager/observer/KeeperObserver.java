package ru.torteza.cash.manager.observer;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;

/**
 * Интерфейс для слушателей, ожидающих событий c получением
 * или отдачей наличных/безналичных ДС (accept/dispence)
 */
public interface KeeperObserver {
    /**
     * notifyNoMoreNeed takes no arguments, so it carries no keeper or sum.
     */
    void update(Keeper keeper, Sum sum);
    void notifyNoMoreNeed();
}
