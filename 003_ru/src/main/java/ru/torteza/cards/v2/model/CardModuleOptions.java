/*
 * Holds the options a caller may pass to CardApplication. Its only setting is a PAN filter, which
 * may be null, in which case the configured filter is used.
 */
package ru.torteza.cards.v2.model;

public class CardModuleOptions {
    private final PanFilterOptions panFilter;

    public CardModuleOptions(PanFilterOptions panFilter) {
        this.panFilter = panFilter;
    }

    public PanFilterOptions getPanFilter() {
        return panFilter;
    }

    @Override
    public String toString() {
        return "CardModuleOptions{" +
                "panFilter=" + panFilter +
                '}';
    }
}
