/*
 * Records a Timer reading, then compares the later Timer value against it to decide whether a
 * period has passed.
 */
package ru.torteza.hdw.timer;

import java.util.concurrent.TimeUnit;

public class Timestamp {
    private final long current;

    Timestamp(long current) {
        this.current = current;
    }

    public long getCurrent() {
        return current;
    }

    public boolean isElapsed(long period, TimeUnit timeUnit) {
        if (period<0)
            throw new IllegalArgumentException("Period must be positive");
        if (period==0)
            return true;
        // Taken at reading 100, a period of 2 SECONDS counts as elapsed once Timer reaches 2100.
        return Timer.getCurrent() - current >= timeUnit.toMillis(period);
    }
}
