/*
 * Passes every validator statistics event it is notified of straight into the StatisticsStore
 * given at construction, without filtering.
 */
package ru.torteza.application;

import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticsListener;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticsStore;

public final class StatisticsEventForwarder implements StatisticsListener {
	private StatisticsStore store;

	public StatisticsEventForwarder(final StatisticsStore store) {
		this.store = store;
	}

	@Override
	public final void notify(final Event newEvent) {
		this.store.record(newEvent);
	}
}
