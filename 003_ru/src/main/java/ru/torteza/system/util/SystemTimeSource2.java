/*
 * A TimeSource backed by the system clock; integer division by 1000 drops the milliseconds.
 */
package ru.torteza.system.util;

public final class SystemTimeSource2 implements TimeSource {

    @Override
    public final long getSeconds() {
        return System.currentTimeMillis() / 1000;
    }
}
