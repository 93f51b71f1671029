/*
 * Records advertising events raised in the application environment into an AdvStatisticStore,
 * counting one block or a list of blocks under the given statistic type.
 */
package ru.torteza.application.statistic.adv;

import java.util.List;

import ru.torteza.app.AppEnvironmentAdapter;
import ru.torteza.reference.adv.AdvStatisticType;

public class AdvStatisticEnviromentListener extends AppEnvironmentAdapter {

    private AdvStatisticStore store;

    public AdvStatisticEnviromentListener(AdvStatisticStore store) {
        // A null store is rejected here, so the event methods never check for it.
        if (store == null) {
            throw new IllegalArgumentException("Нуждаюсь в AdvStatisticStore");

        }
        this.store = store;
    }

    @Override
    public void addAdvEvent(int advBlockId, AdvStatisticType statType) {
        store.increment(advBlockId, statType);
    }

    @Override
    public void addAdvEvent(List<Integer> advBlockIds, AdvStatisticType statType) {
        store.incrementAll(advBlockIds, statType);
    }

}
