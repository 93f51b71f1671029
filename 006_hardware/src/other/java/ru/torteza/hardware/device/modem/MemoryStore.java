/*
 * Value pairing a memory name with its MemoryType; both fields are final and set once, and
 * toString prints them for logs.
 */
package ru.torteza.hardware.device.modem;

public class MemoryStore {
	private final String name;
	private final MemoryType type;

	public MemoryStore(String name, MemoryType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public MemoryType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "MemoryStore[name=" + name + ",type=" + type + "]";
	}
}
