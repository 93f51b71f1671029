/*
 * Immutable pair of a configuration name and its IppOptions; both values are stored as given, with
 * no null checks, and are exposed through accessors and toString.
 */
package ru.torteza.hdw.dev.printer.ipp;

public final class IppConfiguration {
    private final String name;
    private final IppOptions options;

    public IppConfiguration(String name, IppOptions options) {
        this.name = name;
        this.options = options;
    }

    public final String name() {
        return this.name;
    }

    public final IppOptions options() {
        return this.options;
    }

    @Override
    public final String toString() {
        return "IppPrtConfiguration{name=" + this.name + ", options=" + this.options + '}';
    }
}
