/*
 * Chooses an identifier implementation by type: bdpn uses the file-based factory and range uses
 * the range factory; any other value, null included, throws IllegalArgumentException.
 */
package ru.torteza.services.identify;

import java.io.File;

public final class IdentifierFactory {

    private IdentifierFactory() {
    }

    public static NumberIdentifier create(String type, File path) {
        if ("bdpn".equals(type))
            return ru.torteza.services.identify.file.IdentifierFactory.create(path);

        if ("range".equals(type))
            return ru.torteza.services.identify.range.RangeIdentifierFactory.create(path);

        throw new IllegalArgumentException("Unknown validator type: " + type);
    }
}
