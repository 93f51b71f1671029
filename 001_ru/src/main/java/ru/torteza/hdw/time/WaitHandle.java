package ru.torteza.hdw.time;

import java.util.concurrent.TimeUnit;

/**
 * A stopwatch for polling loops: it tells whether a time has passed since it was started.
 */
public class WaitHandle {

    private final long startNanos;

    WaitHandle(long startNanos) {
        this.startNanos = startNanos;
    }

    public boolean isElapsed(long time, TimeUnit unit) {
        return System.nanoTime() - startNanos >= unit.toNanos(time);
    }
}
