/*
 * Deferred change a finished search task makes to the shared SearchResult.
 */
package ru.torteza.hardware.search;

public interface ResultApplier {
    void apply(SearchResult result);
}
