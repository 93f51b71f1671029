/*
 * Immutable record of one flagged system service: its registry key name, its display name and the
 * driver file resolved from its image path.
 */
package ru.torteza.environment;

import java.io.File;

public final class Service2 {

    private final String name;
    private final String description;
    private final File driver;

    public Service2(String name, String description, File driver) {
        this.name = name;
        this.description = description;
        this.driver = driver;
    }

    public final String getName() {
        return name;
    }

    public final String getDescription() {
        return description;
    }

    public final File getDriver() {
        return driver;
    }

    /**
     * RiskFactors.toString uses this when it prints its services list.
     */
    @Override
    public final String toString() {
        return "Service{" +
                "name=" + name +
                ", description=" + description +
                ", driver=" + driver +
                '}';
    }
}
