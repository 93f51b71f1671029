/*
 * Callback receiving a Keeper with an added Sum, or a stop signal.
 */
package ru.torteza.cash.callback;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;

public interface KeeperListener {

    public void update(Keeper keeper, Sum added);

    public void notifyNoMoreNeed();
}
