/*
 * Runs reversal of the last operation on a background thread with retries. executeReverse starts a
 * ReverseTask only when none is running. The task calls the connector's reverseLast, and on each
 * failure it reports REVERSE_FAILED and sleeps for the behavior's timeout. When it ends it clears
 * taskStarted, so the next call can start a new task.
 */
package ru.torteza.cards.v2.module;

import org.apache.log4j.Logger;

import ru.torteza.cards.v2.connector.ServerConnector;

/**
 * Отмена последних операций
 */
public class ReverseManager {
    private final ServerConnector serverConnector;
    private final ReverseBehavior behavior;
    private final EmergencyEventListener emListener;
    private final Logger log;

    public ReverseManager(final ServerConnector serverConnector,
                          final EmergencyEventListener emListener,
                          final Logger log, final ReverseBehavior behavior) {
        this.serverConnector = serverConnector;
        this.behavior = behavior;
        this.emListener = emListener;
        this.log = log;
    }

    /**
     * Set by executeReverse before the task starts; volatile because the task thread clears it.
     */
    private volatile boolean taskStarted;

    public synchronized void executeReverse() {
        // A call while a task is running does nothing; synchronized keeps two callers from both
        // seeing false.
        if (!taskStarted) {
            taskStarted = true;
            ReverseTask reverseTask = new ReverseTask();
            reverseTask.start();
        }
    }


    private class ReverseTask extends Thread {
        @Override
        public void run() {
            log.info("Start reverse task...");
            int attemptNumber = 0;
            boolean reversed;

            // The count is compared for equality. With a count of 3, reverseLast is called four
            // times with three sleeps; with 0, once with no sleep; with -1, until it succeeds.
            while (!(reversed = serverConnector.reverseLast()) && behavior.getAttemptsCount() != attemptNumber) {
                attemptNumber++;
                final int tryTimeout = behavior.getAttemptTimeout(attemptNumber);
                log.info(
                        "Attempt: " + attemptNumber
                                + " , timeout: " + tryTimeout + "s");
                emListener.onProblem(EmergencyEvent.REVERSE_FAILED, null);
                threadSleep(tryTimeout);
            }
            if (!reversed) {
                log.info("...Fail.Stop reverse task");
                emListener.onProblem(EmergencyEvent.REVERSE_FAILED, "Stop reverse task");
            } else {
                log.info("...Success.Stop reverse task");
            }
            taskStarted = false;
        }

        void threadSleep(final int tryTimeout) {
            try {
                // The timeout is in seconds; multiplying by 1000L keeps the product in long.
                sleep(tryTimeout * 1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }

    }
}
