/*
 * Immutable name and integer type of one supported memory store, fixed at construction; toString
 * labels it MemoryStore, so log lines show that label rather than the class name.
 */
package ru.torteza.hdw.dev.modem;

/**
 * Информация о памяти из списка поддерживаемых
 */
public final class StorageInfo {

    /**
     * название памяти
     */
    private final String name;

    /**
     * тип памяти
     */
    private final int type;

    public StorageInfo(String name, int type) {
        this.name = name;
        this.type = type;
    }

    private String getName() {
        return name;
    }

    private int getType() {
        return type;
    }

    @Override
    public final String toString() {
        return "MemoryStore{" +
                "name=" + name +
                ", type=" + type +
                '}';
    }
}
