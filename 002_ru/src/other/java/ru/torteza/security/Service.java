/*
 * Immutable description of one system service: its registry key name, its display name, and the
 * driver file resolved from its image path.
 */
package ru.torteza.security;

import java.io.File;

public class Service {

    private final String name;
    private final String description;
    private final File driver;

    public Service(String name, String description, File driver) {
        this.name = name;
        this.description = description;
        this.driver = driver;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public File getDriver() {
        return driver;
    }

    @Override
    public String toString() {
        return "Service{" + "name=" + name + ", description=" + description + ", driver=" + driver + '}';
    }

}
