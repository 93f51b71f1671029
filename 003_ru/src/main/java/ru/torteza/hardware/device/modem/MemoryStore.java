/*
 * Holds an immutable memory store name and MemoryType; both getters are private, so other classes
 * see the values only through toString.
 */
package ru.torteza.hardware.device.modem;

public final class MemoryStore {
    private final String name;
    private final MemoryType type;

    public MemoryStore(final String name, final MemoryType type) {
	this.name = name;
	this.type = type;
    }

    private String getName() {
	return name;
    }

    private MemoryType getType() {
	return type;
    }

    @Override
    public final String toString() {
	return "MemoryStore[name=" + this.name + ",type=" + this.type + "]";
    }
}
