/*
 * Gives every cash acceptor driver a shared base: an enabled flag with the accepted cash and coin
 * unit sets, three observer sets, and a wake-up object for the driver's polling thread. enable and
 * disable change the flag under the mutex and then notify sync, which wakes any thread blocked in
 * sleep so it sees the new state at once. Subclasses report through notifyStatus, notifyEvent and
 * notifyCash, and status reports are passed on only when the status changes.
 */
package ru.torteza.hardware.device.cashin.validator;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.cash.acceptor.ManagedCashAcceptor;
import ru.torteza.cash.manager.observer.UpdateFirmwareListener;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.Device;
import ru.torteza.hardware.device.cashin.CashObserver;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.system.concurrency.Mutex;

public abstract class Validator extends ManagedCashAcceptor implements Device, Runnable {

	protected Mutex mutex;
	/**
	 * Volatile so isEnabled and polling threads can read it without taking the mutex. Writes go
	 * through the mutex in enable and disable.
	 */
	protected volatile boolean enable;
	protected Logger log;
	protected Set<CashUnit> cashUnits;
	protected Set<CashUnit> coinUnits;
	private final Set<StatisticListener> statisticObservers;
	private final Set<ValidatorStatusListener> statusObservers;
	private final Set<CashObserver> cashObservers;
	/**
	 * Last status sent to listeners, used by notifyStatus to drop repeats. It starts null, so the
	 * first status is always delivered.
	 */
	private ValidatorStatus lastStatus;

	public Validator(String logName) {
		// A null log name falls back to the "cashin" logger. Additivity is turned off so these
		// messages reach only this logger's own appenders and not its parents'.
		this.log = Logger.getLogger(logName == null ? "cashin" : logName);
		log.setAdditivity(false);
		mutex = new Mutex();
		statisticObservers = new HashSet<>();
		statusObservers = new HashSet<>();
		cashObservers = new HashSet<>();
	}

	@Override
	public void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
		try {
			log.info("-------------------------------------------------------------------");
			log.info("Enable cash acceptor");
			mutex.lock();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		// The unit sets are stored as given, so later changes by the caller are seen by the
		// driver.
		this.cashUnits = cashUnits;
		this.coinUnits = coinUnits;
		enable = true;
		mutex.unlock();

		// Wakes a driver thread waiting in sleep so it acts on the new units and enable flag
		// without waiting out its timeout.
		synchronized (sync) {
			sync.notifyAll();
		}
		log.info("Cash acceptor is enabled");
	}

	@Override
	public void disable() {
		try {
			log.info("Disable cash acceptor");
			mutex.lock();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		enable = false;

		mutex.unlock();

		synchronized (sync) {
			sync.notifyAll();
		}
		log.info("Cash acceptor is disabled");
	}

	@Override
	public void setMaxSum(Sum sum) {

	}

	@Override
	public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener listener) {

	}

	/**
	 * Null observers are rejected with false. A duplicate, judged by equals and hashCode, is not
	 * added twice and also returns false.
	 */
	public final boolean addStatisticObserver(StatisticListener observer) {
		if (observer == null) {
			return false;
		}
		return statisticObservers.add(observer);
	}

	public final boolean addStatusObserver(ValidatorStatusListener observer) {
		if (observer == null) {
			return false;
		}
		return statusObservers.add(observer);
	}

	public final boolean addCashObserver(CashObserver observer) {
		if (observer == null) {
			return false;
		}
		return cashObservers.add(observer);
	}

	protected final void notifyStatus(ValidatorStatus status) {
		// A status equal to the previous one is not passed on. Example: READY, READY, BUSY
		// notifies twice. status must not be null, because equals is called on it.
		if (!status.equals(lastStatus)) {
			log.info("Notify status: " + status);
			for (ValidatorStatusListener observer : statusObservers) {
				observer.update(status);
			}
			lastStatus = status;
		}
	}

	protected final void notifyEvent(Event event) {
		for (StatisticListener observer : statisticObservers) {
			observer.notify(event);
		}
	}

	protected final void notifyCash(CashUnit cu) {
		log.info("Notify listeners");
		for (CashObserver observer : cashObservers) {
			observer.notify(cu);
		}
	}

	protected ValidatorUpdateTask updateTask;

	/**
	 * Shared monitor between sleep and enable or disable. Its notifyAll cuts a pending sleep
	 * short.
	 */
	protected final Object sync = new Object();

	/**
	 * Waits up to ms milliseconds but can return earlier when enable or disable calls notifyAll.
	 * Callers should recheck state after it returns.
	 */
	protected void sleep(int ms) throws InterruptedException {
		synchronized (sync) {
			sync.wait(ms);
		}
	}

	public boolean isEnabled() {
		return enable;
	}
}
