package ru.torteza.io;

/**
 * Инфомация по порту
 */
public final class PortInfo {

    // region <Поля>

    private final String name;
    private final PortType type;

    // endregion

    // region <Конструкторы и фабрики>

    public PortInfo(String name, PortType type) {
        // Both fields are required, so getName never returns null or an empty string, and getType
        // never returns null.
        if (name == null || name.isEmpty()) {
            throw new IllegalArgumentException("'name' is required");
        }

        if (type == null) {
            throw new IllegalArgumentException("'type' is required");
        }

        this.name = name;
        this.type = type;
    }

    // endregion

    // region <Аксессоры>

    public final String getName() {
        return name;
    }

    public final PortType getType() {
        return type;
    }

    // endregion

    // region <Переопределения Object>

    @Override
    public final String toString() {
        // Prints as PortInfo[name=...,type=...]. There is no equals or hashCode, so instances
        // compare by identity.
        return getClass().getSimpleName() + "[name=" + name + ",type=" + type + "]";
    }

    // endregion
}
