/*
 * Shared state for fiscal controllers: a data file, a logger, the current status, a set of
 * listeners, and a list of threads that subclasses fill and callers start. Subclasses call
 * notifyStatus to push a status to every listener on the calling thread.
 */
package ru.torteza.fcontroller;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class BaseFiscalController implements FiscalController, Runnable {

	protected Logger log;

	protected File dataFile;

	protected Set<FiscalControllerListener> observers;
	protected FiscalControllerStatus status;
	protected List<Thread> threads;

	public BaseFiscalController(File dataFile, Logger log) {
		this.dataFile = dataFile;
		this.log = log;

		this.threads = new LinkedList<>();
		this.observers = new HashSet<>();
	}

	@Override
	public List<Thread> getThreads() {
		// Returns the live list rather than a copy.
		return threads;
	}

	@Override
	public FiscalControllerStatus getStatus() {
		return status;
	}

	/**
	 * A null listener is ignored, and a listener that is already registered is kept once because
	 * the set drops duplicates.
	 */
	@Override
	public void addListener(FiscalControllerListener listener) {
		if (listener != null) {
			observers.add(listener);
		}
	}

	/**
	 * A HashSet gives no fixed order, so listeners are called in no set order. An exception thrown
	 * by one listener stops the rest from being notified.
	 */
	protected void notifyStatus(FiscalControllerStatus newStatus) {
		log.info("Nofity new fiscal controller status: " + newStatus);
		for (FiscalControllerListener observer : observers) {
			observer.onStatusChanged(newStatus);
		}
	}

}
