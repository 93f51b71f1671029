/*
 * Immutable pair of a Searchable and a DeviceDescription; SearchablePriorityComparator orders
 * entries by the Searchable's priority. Neither reference is checked for null.
 */
package ru.torteza.hardware.search;

import ru.torteza.hardware.lookup.DeviceDescription;

class SearchEntry {
    private final Searchable searchable;
    private final DeviceDescription description;

    public SearchEntry(Searchable searchable, DeviceDescription description) {
        this.searchable = searchable;
        this.description = description;
    }

    public final DeviceDescription getDescription() {
        return description;
    }

    public final Searchable getSearchable() {
        return searchable;
    }
}
