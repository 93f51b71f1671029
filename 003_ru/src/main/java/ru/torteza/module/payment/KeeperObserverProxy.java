/*
 * Sends each KeeperListener event to two listeners: the base one first, then the external one.
 * Either may be null and is then skipped. update and notifyNoMoreNeed keep the same order, so the
 * base observer sees every event before the external one.
 */
package ru.torteza.module.payment;

import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.KeeperListener;

public final class KeeperObserverProxy implements KeeperListener {

    private KeeperListener baseObserver, externalObserver;

    public KeeperObserverProxy(KeeperListener baseObserver, KeeperListener externalObserver) {
        this.baseObserver = baseObserver;
        this.externalObserver = externalObserver;
    }

    @Override
    public void update(Keeper keeper, Sum sum) {
        if (baseObserver != null) baseObserver.update(keeper, sum);
        if (externalObserver != null) externalObserver.update(keeper, sum);
    }

    @Override
    public void notifyNoMoreNeed() {
        if (baseObserver != null) baseObserver.notifyNoMoreNeed();
        if (externalObserver != null) externalObserver.notifyNoMoreNeed();
    }

    @Override
    public String toString() {
        return "KeeperObserverProxy{" +
                "baseObserver=" + baseObserver +
                ", externalObserver=" + externalObserver +
                '}';
    }
}
