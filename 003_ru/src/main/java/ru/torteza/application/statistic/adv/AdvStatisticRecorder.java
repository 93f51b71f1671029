/*
 * Application listener that turns advertising events into counter updates in an AdvStatisticStore:
 * a single id increments one counter, and a list of ids increments each id in one batch.
 */
package ru.torteza.application.statistic.adv;

import java.util.List;

import ru.torteza.app.DefaultAppListener;
import ru.torteza.reference.adv.AdvStatisticType;

public final class AdvStatisticRecorder extends DefaultAppListener {

    private AdvStatisticStore store;

    public AdvStatisticRecorder(AdvStatisticStore store) {
        this.store = store;
    }

    @Override
    public final void onAdvEvent(int i, AdvStatisticType type) {
        store.increment(i, type);
    }

    @Override
    public final void onAdvEvent(List<Integer> bi, AdvStatisticType type) {
        store.incrementAll(bi, type);
    }

}
