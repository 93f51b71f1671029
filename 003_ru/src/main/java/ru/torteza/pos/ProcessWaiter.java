package ru.torteza.pos;

import java.util.concurrent.TimeUnit;

/**
 * Waits for an external program of a POS driver to end.
 */
public final class ProcessWaiter {

    private ProcessWaiter() {
    }

    /**
     * @return true when the process ended within the time, false when it still runs
     */
    public static boolean waitFor(Process process, long timeout, TimeUnit unit) throws InterruptedException {
        return process.waitFor(timeout, unit);
    }
}
