/*
 * Orders entries by ascending Searchable priority, e.g. priorities 10 and 50 give -40, so 10 sorts
 * first.
 */
package ru.torteza.hardware.search;

import java.io.Serializable;
import java.util.Comparator;

class SearchablePriorityComparator implements Serializable, Comparator<SearchEntry>{

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(SearchEntry se1, SearchEntry se2) {
        return se1.getSearchable().getPriority()-se2.getSearchable().getPriority();
    }
}
