/*
 * Records the counter value at snapshot time, so a later check can compare it with HdwTimer's
 * current count.
 */
package ru.torteza.hdw.timer;

import java.util.concurrent.TimeUnit;

/**
 * "Метка" времени, позволяет проверить, прошло ли время некоторого
 * интервала относительно момента "загрузки" метки.
 *
 */
public final class TimerMark {

    private final long startMillis;

    /* package */ TimerMark(long current) {
        startMillis = current;
    }

    public final long getStartMillis() {
        return startMillis;
    }

    private boolean hasElapsed(long period, TimeUnit timeUnit) {
        if (period < 0)
            throw new IllegalArgumentException("Period must be positive");
        if (period == 0)
            return true;
        // A mark taken at 1000 with a 50-millisecond period reports true once the counter reaches
        // 1050. A zero period is met at once, and a negative one throws.
        if ((HdwTimer.getElapsedMillis() - startMillis) >= timeUnit.toMillis(period))
            return true;
        return false;
    }

}
