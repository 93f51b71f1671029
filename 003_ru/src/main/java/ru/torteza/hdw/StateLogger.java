package ru.torteza.hdw;

import org.slf4j.Logger;

/**
 * Класс логгирования изменения состояния.
 * Считает, что система не в исходном состоянии, до первого изменения.
 * Если состояние не меняется, то можно проговаривать об этом с наступлением таймаута
 */
public final class StateLogger<T> {
    /**
     * NO_LOG_INTERVAL is negative, so it selects the interval ≤ 0 branch in update.
     */
    private static int
            NO_LOG_INTERVAL = -1,
            INTERVAL_1_MINUTE = 60,
            INTERVAL_3_MINUTES = INTERVAL_1_MINUTE * 3,
            INTERVAL_6_MINUTES = INTERVAL_3_MINUTES * 2,
            INTERVAL_12_MINUTES = INTERVAL_6_MINUTES * 2;

    private final Logger logger;
    private final int interval;

    private T state;
    private long lastChange;

    /**
     * Make logger without change report.
     * Variant for interval ≤ 0
     */
    private StateLogger(Logger log) {
        this(log, NO_LOG_INTERVAL);
    }

    private StateLogger(Logger log, int interval) {
        this.logger = log;
        this.interval = interval;
    }

    /**
     * @param state
     * @return True, if state change
     */
    private boolean update(T state) {
        long now = System.currentTimeMillis();
        // While the stored state is null, every update counts as a change, including the first
        // call and repeated null updates.
        if (this.state == null || !this.state.equals(state)) {
            // With interval ≤ 0, every change is logged.
            if (interval <= 0) logger.info("State change: " + state);
            this.state = state;
            this.lastChange = now;
            return true;
        } else if (interval > 0 && now - lastChange > 3600000L * interval)
            logger.info("State current: " + state);
        return false;
    }
}
