/*
 * Base for point-of-sale drivers: it wraps a device of class 50 with the given type and version,
 * answers model and flag queries from the PosProperties it must be given, and collects the threads
 * the driver needs. The constructor registers a thread that runs this object's run method, and
 * subclasses add more worker threads through startTask. Callers read the collected threads through
 * getThreads.
 */
package ru.torteza.pos.impl;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.pos.OperationCallback;
import ru.torteza.pos.PosDevice;
import ru.torteza.pos.PosDriver;
import ru.torteza.pos.PosProperties;

public abstract class AbstractDriver extends BaseDevice implements Runnable, PosDevice, PosDriver {

    /**
     * Keyed on PosDriver rather than on the concrete subclass, so every driver logs under one
     * category.
     */
    protected final Logger log = LoggerFactory.getLogger(PosDriver.class);
    private final PosProperties posProperties;
    private final List<Thread> threads = new LinkedList<Thread>();

    public AbstractDriver(String deviceType, String driverVersion, PosProperties posProperties) {
        super(new DeviceId((short) 50, deviceType), driverVersion, LoggerFactory.getLogger(PosDriver.class));
        if (posProperties == null) {
            throw new IllegalArgumentException("PosProperties is null");
        }

        this.posProperties = posProperties;
        // Registered before any startTask call, so the main driver thread is always the first
        // element; threads are only created here, never started.
        threads.add(new Thread(this, "drv(pos)"));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final String getModelName() {
        return posProperties.getModelCode();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isConnected() {
        // Reports the contactless flag from the properties, not a live link check.
        return posProperties.isContactless();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final boolean isReady() {
        // Reports the contact flag from the properties.
        return posProperties.isContact();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final int getStatus() {
        // Returns the configured close-day time in HHMM form, e.g. 2200; TerminalDriverBase passes
        // it to the business-day closer.
        return posProperties.getCloseDayTime();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isOnline() {
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public OperationCallback getOperationCallback() {
        return null;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final PosDevice getDevice() {
        return this;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final List<Thread> getThreads() {
        // Read-only view over the live list, so threads added later by startTask also show up in
        // it.
        return Collections.unmodifiableList(threads);
    }

    protected final void startTask(Runnable task, String taskName) {
        // Task threads are named "drv(pos)@" followed by the task name, e.g. "drv(pos)@closeDay".
        threads.add(new Thread(task, new StringBuilder("drv(pos)@").append(taskName).toString()));
    }
}
