package ru.torteza.storage.cash;

import java.io.Serializable;
import java.util.Map;

/**
 * The stored form of a box storage: the boxes' data by box number.
 */
final class StoreWrapper implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Map<Short, BoxData> store;

    StoreWrapper(Map<Short, BoxData> store) {
        this.store = store;
    }

    Map<Short, BoxData> getStore() {
        return store;
    }
}
