package ru.torteza.services.identify.range;

import java.io.File;

import ru.torteza.services.identify.NumberIdentifier;

/**
 * Factory to create identifier objects.
 */
public final class RangeIdentifierFactory {

    /**
     * Forbid to create object.
     */
    private RangeIdentifierFactory() {
    }

    /**
     * Create implementation to identify number presence in ranges
     *
     * @param dir directory which contains for identify devices files
     * @return implementation to specified functionality
     */
    public static NumberIdentifier create(File dir) {
        // The array-based implementation is used. Until it is loaded, identify() returns -1.
        return new ArrayRangeIdentifier(dir);
    }
}
