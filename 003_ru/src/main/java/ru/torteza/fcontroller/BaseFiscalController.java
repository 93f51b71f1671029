/*
 * Common base for fiscal controllers: holds the data file, the logger, the worker threads and the
 * current status, all filled in by subclasses. Subclasses set the status and call notifyStatus to
 * push it to every registered listener.
 */
package ru.torteza.fcontroller;

import java.io.File;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class BaseFiscalController implements Runnable, FiscalController {

	protected File dataFile;

	protected Logger log;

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
		// Returns the live list, so callers can see and change the registered threads.
		return threads;
	}

	@Override
	public FiscalControllerStatus getStatus() {
		return status;
	}

	@Override
	public void addListener(FiscalControllerListener listener) {
		// Null listeners are ignored, and the set keeps one entry per equal listener, so each one
		// is notified once.
		if (listener != null)
			observers.add(listener);
	}

	protected void notifyStatus(FiscalControllerStatus newStatus) {
		log.info("Nofity new fiscal controller status: " + newStatus);
		// Listeners run on the caller's thread, in HashSet order, with no copy of the set taken
		// first.
		for (FiscalControllerListener observer : observers)
			observer.onStatusChanged(newStatus);
	}

}
