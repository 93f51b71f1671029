/*
 * Common core for terminal drivers: a single blocking queue of TerminalTask items that the
 * subclass's processLoop drains on the driver thread. Payment requests, result requests, done
 * signals and the business-day closer's close runs all enter this queue, so terminal calls happen
 * one at a time on that thread. The constructor also registers the closer's thread through
 * startTask.
 */
package ru.torteza.pos.terminal;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingDeque;

import ru.torteza.pos.CashlessOperation;
import ru.torteza.pos.OperationCallback;
import ru.torteza.pos.PosOperation;
import ru.torteza.pos.PosProperties;
import ru.torteza.pos.impl.AbstractDriver;

public abstract class TerminalDriverBase extends AbstractDriver implements OperationCallback, PosOperation {

    private TerminalApi api;
    private List<ResultHandler> listeners;
    /**
     * Package-visible so subclasses' processLoop can poll it; created unbounded, so add does not
     * block.
     */
    final BlockingQueue<TerminalTask> queue;

    public TerminalDriverBase(File storageDir, String deviceType, String driverVersion, PosProperties posProperties, TerminalApi api) {
        super(deviceType, driverVersion, posProperties);

        // The queue and the listener list are created before the builder runs, because build
        // rejects a null queue and the closer keeps the listener list.
        queue = new LinkedBlockingDeque<TerminalTask>();
        this.api = api;

        listeners = new ArrayList<ResultHandler>();
        // getStatus works at this point because AbstractDriver's constructor has already stored
        // the properties; it returns HHMM, e.g. 2200.
        startTask(new BusinessDayCloser.Builder()
                .setStorage(storageDir)
                .setBusinessDay(TerminalDriverBase.this) // use self implementation for close day operation
                .setApi(api)
                .setOperations(queue) // use operation queue as output for close day operation
                .setCloseDayTime(getStatus()) // close day time from POS properties
                .setListeners(listeners)
                .build(), "closeDay");
    }

    @Override
    public void run() {
        log.info("Start driver");
        try {
            // Any exception other than an interrupt ends the driver with state code -7 after one
            // problem notice.
            processLoop();
        } catch (InterruptedException iex) {
            Thread.currentThread().interrupt();
            log.info("Interrupted");
        } catch (Throwable ex) {
            log.error("Unknown error", ex);
            notifyProblemOnce(new StringBuilder().append("Unexpected driver stop: ").append(ex.getMessage()).toString());
            setStateCode(-7);
        }
        log.info("Stop driver");
    }

    abstract void processLoop() throws InterruptedException;

    /**
     * {@inheritDoc}
     */
    @Override
    public final void startOperation(CashlessOperation operation) {
        // Only enqueues; the payment is sent when the driver thread reaches it, after any tasks
        // already waiting.
        queue.add(new PaymentTask(api, operation));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final OperationCallback getOperationCallback() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final PosOperation getOperation() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void executeAsync(ResultHandler listener) {
        // Registers a handler for close-day results; it is not called now but each time a queued
        // close completes.
        listeners.add(listener);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onDone() {
        // Wakes the driver loop's poll with a task that does nothing.
        queue.add(new NoOpTask(api));
    }

    @Override
    public final void execute(ResultHandler listener) {
        if (listener == null) {
            throw new IllegalArgumentException("Result listener is null");
        }

        // The result is read from the terminal when the driver thread reaches this task, in queue
        // order.
        queue.add(new ResultDeliveryTask(api, listener));
    }
}
