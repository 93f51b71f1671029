/*
 * Time-based trigger: check fires on its first call, then only after more than timeoutMillis of
 * HdwTimer time since the last firing.
 */
package ru.torteza.hdw.trigger;

import ru.torteza.hdw.timer.HdwTimer;

public abstract class TimeoutTrigger extends AbstractTrigger {
    private long timeoutMillis;
    private Long lastTimestamp;

    protected TimeoutTrigger(long timeout) {
        if (timeout < 0) throw new IllegalArgumentException("Timeout must be positive");
        this.timeoutMillis = timeout;
    }

    @Override
    protected final boolean check() {
        long curr = HdwTimer.getElapsedMillis();
        System.out.printf("curr=%d, last=%d\n", curr, lastTimestamp);
        // The comparison is strict. With timeout 1000 and the last firing at 5000, a call at 6000
        // returns false and one at 6001 returns true.
        if (lastTimestamp == null || curr - lastTimestamp > timeoutMillis) {
            lastTimestamp = curr;
            return true;
        }
        return false;
    }
}
