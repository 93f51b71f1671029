/*
 * Provides a searchable base whose serial search parameters are fixed to the defaults: 9600 8-1-N
 * for priority 0 and none for any other priority.
 */
package ru.torteza.hardware.search;

import ru.torteza.io.serial.SerialParams;

public abstract class BaseOnly9600Searchable extends BaseSearchable {

    public BaseOnly9600Searchable() {
    }

    public BaseOnly9600Searchable(int searchOrder) {
        super(searchOrder);
    }

    public BaseOnly9600Searchable(int searchOrder, int searchMask) {
        super(searchOrder, searchMask);
    }

    /**
     * The method is final, so subclasses cannot add other speeds or formats. Example: priority 1
     * returns an empty array, so a searcher skips this device on that pass.
     */
    @Override
    public final SerialParams[] getSearchParams(int priority) {
        return getDefaultSearchParams(priority);
    }
}
