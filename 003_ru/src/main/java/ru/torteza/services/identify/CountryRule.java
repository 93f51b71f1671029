/*
 * Holds one country's number rule: the required digit count, the required first character, and the
 * ordered identifiers to try.
 */
package ru.torteza.services.identify;

import java.util.List;

public final class CountryRule {

    private final int length;

    private final char prefix;

    private final List<NumberIdentifier> identifiers;

    /**
     * Rejects a length of zero or below; the identifiers list is kept as passed, not copied.
     */
    public CountryRule(int length, char prefix, List<NumberIdentifier> identifiers) {
        if (length <= 0)
            throw new IllegalArgumentException("Wrong length");

        this.length = length;
        this.prefix = prefix;
        this.identifiers = identifiers;
    }

    public final int getLength() {
        return this.length;
    }

    public final char getPrefix() {
        return this.prefix;
    }

    public final List<NumberIdentifier> getIdentifiers() {
        return this.identifiers;
    }
}
