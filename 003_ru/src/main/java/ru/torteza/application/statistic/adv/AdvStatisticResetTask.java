/*
 * Background loop that checks every five minutes how long the store has been collecting statistics
 * and, once more than a day has passed, drains the counters and queues them on the server
 * connector.
 */
package ru.torteza.application.statistic.adv;

import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

import ru.torteza.reference.adv.AdvStatistic;
import ru.torteza.srv.connector.QueuedServerConnector;

public final class AdvStatisticResetTask implements Runnable {

    private static final long ONE_DAY_MILLIS = 86_400_000L;
    private AdvStatisticStore store;
    private QueuedServerConnector clientInterface;
    private Logger logger;

    public AdvStatisticResetTask(AdvStatisticStore store, QueuedServerConnector ci) {
        if (ci==null) {
            throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
        }
        this.store = store;
        clientInterface = ci;
        logger = Logger.getLogger("app");
    }

    @Override
    public final void run() {
        logger.info("Start thread");
        while (!Thread.currentThread().isInterrupted()) {
            // Elapsed milliseconds since the store's current period began; a drain replaces the
            // store's data, so after one this counts from the new data's start time.
            long current = new Date().getTime() - store.getFrom().getTime();
            if (current > ONE_DAY_MILLIS) {
                logger.info("Достигнут лимит времени для обнуления adv статистики");
                List<AdvStatistic> stat = store.drainStatistics();
                clientInterface.enqueueAdvStatistics(stat);
            }
            try {
                Thread.sleep(300_000L); // Sleep 5 minutes
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets the while condition see it, so an interrupt
                // during sleep ends the loop.
                Thread.currentThread().interrupt();
            }
        }
        logger.info("Stop thread");
    }

}
