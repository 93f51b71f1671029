package ru.obvarel.hardware.scales.shtrih.api;

/**
 * Stand-in for the Shtrih scales' device information.
 */
public class ScalesInfo {
    private final String description;

    public ScalesInfo(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    @Override
    public String toString() {
        return description;
    }
}
