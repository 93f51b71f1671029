/*
 * Base Searchable whose getOptions returns null, so USB port searches leave it out.
 */
package ru.torteza.hardware.search;

public abstract class AbstractSearchable implements Searchable {
    @Override
    public UsbSearchable getOptions() {
        return null;
    }
}
