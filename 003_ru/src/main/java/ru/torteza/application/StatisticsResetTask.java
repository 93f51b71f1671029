/*
 * Runs a background loop that lasts until its thread is interrupted. Every five minutes it checks
 * whether the statistics store has been collecting for more than a day; if so, it resets the store
 * and queues the returned statistics to the server.
 */
package ru.torteza.application;

import java.util.Date;

import org.apache.log4j.Logger;

import ru.torteza.hardware.device.cashin.validator.statistics.StatisticsStore;
import ru.torteza.srv.connector.QueuedServerConnector;

public final class StatisticsResetTask implements Runnable {

	private static final long DAY_MILLIS = 86400000L;
	private StatisticsStore store;
	private QueuedServerConnector clientInterface;
	private Logger logger;

	public StatisticsResetTask(final StatisticsStore store,
			final QueuedServerConnector clientInterface) {
		if (clientInterface == null) {
			throw new IllegalArgumentException("Нуждаюсь в ClientInterface");
		}
		this.store = store;
		this.clientInterface = clientInterface;
		this.logger = Logger.getLogger("app");
	}

	@Override
	public final void run() {
		this.logger.info("Start thread");
		while (!Thread.currentThread().isInterrupted()) {
			final long current;
			// statistics are sent and reset once a day, checked every five minutes
			if ((current = new Date().getTime() - this.store.getSince().getTime()) > DAY_MILLIS) {
				this.logger.info("Достигнут лимит времени для обнуления статистики");
				this.clientInterface.enqueueStatistics(this.store.reset());
			}
			try {
				Thread.sleep(300000L);
			} catch (InterruptedException e) {
				// Restores the interrupt flag that sleep cleared, so the while condition ends the
				// loop.
				Thread.currentThread().interrupt();
			}
		}
		this.logger.info("Stop thread");
	}
}
