package ru.torteza.hardware.search;

/**
 * A lower priority value is searched earlier.
 */
public interface Searchable {

    /**
     * Returns searchable priority.
     * @return priority
     */
    int getPriority();

    SerialSearchable getSearcher();
    UsbSearchable getOptions();
}
