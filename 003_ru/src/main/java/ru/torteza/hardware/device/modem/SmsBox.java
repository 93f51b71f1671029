/*
 * Holds an immutable capacity and count for a message box; the getters are private, so only
 * toString exposes them, as SmsBox[cap=..,count=..].
 */
package ru.torteza.hardware.device.modem;

public final class SmsBox {

    private final int capacity;

    private final int count;

    public SmsBox(final int capacity, final int count) {
	this.capacity = capacity;
	this.count = count;
    }

    private int getCapacity() {
	return this.capacity;
    }

    private int getCount() {
	return this.count;
    }

    @Override
    public final String toString() {
	return "SmsBox[cap=" + this.capacity + ",count=" + this.count + "]";
    }

}
