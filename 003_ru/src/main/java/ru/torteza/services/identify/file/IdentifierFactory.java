package ru.torteza.services.identify.file;

import java.io.File;

import ru.torteza.services.identify.NumberIdentifier;

public final class IdentifierFactory {

    private IdentifierFactory() {
    }


    /**
     * Create number identifier
     *
     * @param dir directory where device description files placed
     * @return implementation of identifier based on defectors data
     */
    public static NumberIdentifier create(File dir) {
        // Returns a new identifier that has not loaded anything yet; call load() before
        // identify().
        return new DefectorIdentifier(dir);
    }
}
