/*
 * Base for cash acceptor devices. enable and disable set a volatile flag under a mutex, enable
 * also stores the allowed cash and coin units, and both wake any thread blocked in sleep through
 * the shared sync monitor. A subclass worker loop therefore reacts without waiting out its full
 * delay. Subclasses report through notifyStatus, notifyEvent and notifyCash, which fan out to
 * observer sets filled by the add methods. Status notices are dropped when equal to the last one
 * sent.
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
     * Monitor used only for wait and notify: sleep waits on it, and enable and disable notify all
     * waiters.
     */
    protected final Object sync = new Object();

    /**
     * Volatile so isEnabled and worker threads see a change without taking the mutex.
     */
    protected volatile boolean enable;

    protected ValidatorUpdateTask updateTask;

    protected Logger log;

    protected Set<CashUnit> cashUnits;
    protected Set<CashUnit> coinUnits;

    private final Set<StatisticListener> statisticObservers;
    private final Set<ValidatorStatusListener> statusObservers;
    private final Set<CashObserver> cashObservers;
    /**
     * Last status passed to listeners; it is null until the first notifyStatus, so the first
     * status always goes out.
     */
    private ValidatorStatus lastStatus;

    public Validator(String logName) {
        log = Logger.getLogger((logName == null) ? "cashin" : logName);
        // With additivity off, log4j sends this logger's output only to its own appenders, not to
        // those of parent loggers.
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

        this.cashUnits = cashUnits;
        this.coinUnits = coinUnits;

        // The flag and unit sets are written before the notifyAll below, so a thread woken from
        // sleep sees the new state.
        enable = true;
        mutex.unlock();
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

    public final boolean addStatisticObserver(StatisticListener observer) {
        if (observer == null) {
            return false;
        }
        // Returns false for null or for an observer already in the set, since HashSet.add rejects
        // duplicates.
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
        // Status must not be null, because equals is called on it. Two equal statuses in a row are
        // logged and sent only once.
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

    /**
     * Waits up to ms milliseconds but returns early when enable or disable calls notifyAll; by
     * Object.wait rules, 0 waits until notified.
     */
    protected void sleep(int ms) throws InterruptedException {
        synchronized (sync) {
            sync.wait(ms);
        }
    }

    @Override
    public boolean isEnabled() {
        return enable;
    }

    @Override
    public void setMaxSum(Sum sum) {
    }


    @Override
    public void updateFirmware(File updateFolder, String model, UpdateFirmwareListener listener) {
        // Not supported by default
    }
}
