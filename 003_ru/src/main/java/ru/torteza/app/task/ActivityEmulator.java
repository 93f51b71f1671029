/*
 * Calls UserAction update at once and then about every ten seconds until requestStop, with one
 * last update after stopping.
 */
package ru.torteza.app.task;

import org.apache.log4j.Logger;

import ru.torteza.gui.useraction.UserAction;

public final class ActivityEmulator
        implements Runnable {
    private final Logger logger;
    private boolean stopRequested;

    public ActivityEmulator(Logger log) {
        logger = log;
    }

    public final void requestStop() {
        // The flag is set before notifying, so a thread woken from wait leaves the loop at once
        // rather than after the full ten seconds.
        this.stopRequested = true;
        synchronized(this) {
            notifyAll();
        }
    }

    @Override
    public final void run() {
        try {
            while (!this.stopRequested) {
                if (this.logger != null) {
                    this.logger.info("||||  Make user action");
                }
                UserAction.getInstance().update();
                synchronized (this) {
                    wait(10000);
                }
            }
            UserAction.getInstance().update();
            if (this.logger != null) {
                this.logger.info("||||  Stop activity emulator");
            }
        } catch (InterruptedException e) {
            // An interrupt ends the loop without the final update and restores the interrupt
            // status.
            Thread.currentThread().interrupt();
        }
    }
}
