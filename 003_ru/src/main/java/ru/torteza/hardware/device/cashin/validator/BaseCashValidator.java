/*
 * Shared base for banknote validator drivers whose subclasses run a polling loop in run() while
 * other threads call enable and disable. Those two calls take commandGate, store the enabled flag
 * (enable also stores the note and coin unit sets), release the gate, and then wake any thread
 * blocked in pause() through lock. A subclass can hold the gate while a note is being processed,
 * so these calls wait until it is released. Subclasses report events through notifyStatus,
 * notifyStatistics and notifyListeners, which fan out to observers registered with the add
 * methods. notifyStatus skips a status equal to the last one sent.
 */
package ru.torteza.hardware.device.cashin.validator;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.apache.log4j.Logger;

import ru.torteza.cash.Sum;
import ru.torteza.cash.callback.MessageListener;
import ru.torteza.cash.device.CashDeviceBase;
import ru.torteza.cash.unit.CashUnit;
import ru.torteza.hardware.device.DeviceInfoProvider;
import ru.torteza.hardware.device.cashin.CashUnitListener;
import ru.torteza.hardware.device.cashin.validator.statistics.Event;
import ru.torteza.hardware.device.cashin.validator.statistics.StatisticsListener;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatus;
import ru.torteza.hardware.device.cashin.validator.status.ValidatorStatusListener;
import ru.torteza.system.sync.Gate;

/**
 * The following class implements basic functionality of banknote validator device,
 * such as enabling/disabling device, listener notification
 * and statistics management.
 */
public abstract class BaseCashValidator extends CashDeviceBase implements Runnable, DeviceInfoProvider {

    /**
     * Monitor used by {@link #pause(int)}, notified on enable/disable
     */
    protected final Object lock = new Object();
    
    /**
     * Named by the constructor argument, with additivity off, so log4j does not pass these
     * messages to parent loggers.
     */
    protected Logger logger;
    
    /**
     * The observer sets are plain HashSets: adding an observer that is already present returns
     * false, and notification order is unspecified.
     */
    private final Set<StatisticsListener> statisticsObservers;
    
    private final Set<ValidatorStatusListener> statusObservers;
    
    private final Set<CashUnitListener> listeners;
    
    /**
     * Last status sent to observers; it starts as null, so the first notifyStatus call always
     * notifies.
     */
    private ValidatorStatus status;
    
    /**
     * Volatile so a polling thread reads changes made by enable and disable without taking the
     * gate.
     */
    protected volatile boolean enabled;
    
    /**
     * Replaced on every enable call and left unchanged by disable.
     */
    protected Set<CashUnit> billUnits;
    
    /**
     * Serialises enable and disable against a subclass that holds the gate while a note is in
     * progress.
     */
    protected Gate commandGate;
    
    protected Set<CashUnit> coinUnits;
    
    protected Callback callback;

    public BaseCashValidator(String logName) {
        logger = Logger.getLogger(logName);
        logger.setAdditivity(false);
        commandGate = new Gate();
        statisticsObservers = new HashSet<>();
        statusObservers = new HashSet<>();
        listeners = new HashSet<>();
    }

    @Override
    public void enable(Set<CashUnit> cashUnits, Set<CashUnit> coinUnits) {
        // An interrupt while waiting for the gate is not rethrown: the interrupt flag is restored
        // and the method goes on to store the units and the flag.
        try {
            logger.info("-------------------------------------------------------------------");
            logger.info("Enable cash acceptor");
            commandGate.acquire();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        this.billUnits = cashUnits;
        this.coinUnits = coinUnits;
        enabled = true;
        commandGate.release();
        // Wakes a thread waiting in pause() so it sees the new flag before its timeout runs out.
        synchronized (lock) {
            lock.notifyAll();
        }
        logger.info("Cash acceptor is enabled");
    }

    @Override
    public void disable() {
        try {
            logger.info("Disable cash acceptor");
            commandGate.acquire();
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        enabled = false;
        commandGate.release();
        synchronized (lock) {
            lock.notifyAll();
        }
        logger.info("Cash acceptor is disabled");
    }

    @Override
    public void processSum(Sum sum) {
        // do nothing
    }

    /**
     * Add statistics listener
     *
     * @param observer statistics listener instance
     * @return if this observer is successfully added to listeners set
     */
    public final boolean addStatisticsObserver(StatisticsListener observer) {
        // A null observer is rejected with false instead of an exception.
        if (observer == null) {
            return false;
        }
        return statisticsObservers.add(observer);
    }

    /**
     * Add status listener
     *
     * @param observer status listener instance
     * @return if this observer is successfully added to listeners set
     */
    public final boolean addStatusObserver(ValidatorStatusListener observer) {
        if (observer == null) {
            return false;
        }
        return statusObservers.add(observer);
    }
    
    public final boolean addListener(CashUnitListener observer) {
        if (observer == null) {
            return false;
        }
        return listeners.add(observer);
    }
    
    protected final void notifyStatus(ValidatorStatus newStatus) {
        // newStatus must not be null, because equals is called on it. For example, Ok followed by
        // Ok notifies once, while Ok, JammInHead, Ok notifies three times.
        if (!newStatus.equals(status)) {
            logger.info("Notify status: " + newStatus);
            for (ValidatorStatusListener observer : statusObservers) {
                observer.update(newStatus);
            }
            // Stored only after every observer has run, so if an observer throws, the next call
            // with the same status notifies again.
            status = newStatus;
        }
    }

    protected final void notifyStatistics(Event event) {
        for (StatisticsListener observer : statisticsObservers) {
            observer.notify(event);
        }
    }
    
    protected final void notifyListeners(CashUnit cu) {
        logger.info("Notify listeners");
        for (CashUnitListener observer : listeners) {
            observer.accept(cu);
        }
    }

    /**
     * Pause current thread until it is notified via <code>lock</code>
     * or the given time elapses
     */
    protected final void pause(int ms) throws InterruptedException {
        // Object.wait needs the monitor held. It returns after ms milliseconds, on notifyAll from
        // enable or disable, or spuriously, and ms 0 waits with no timeout.
        synchronized (lock) {
            lock.wait(ms);
        }
    }

    /**
     * Check if the device is enabled
     *
     * @return {@code true} if device is enabled, {@code false} otherwise
     */
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public void updateFirmware(File updateFolder, String model, MessageListener listener) {
        // do nothing
    }
}
