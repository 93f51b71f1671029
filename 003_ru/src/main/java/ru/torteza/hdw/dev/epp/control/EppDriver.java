/*
 * Drives an encrypted PIN pad over an optional serial port with two threads: this object's run
 * loop connects and then polls until interrupted, and a TaskWorker applies mode switches. Callers
 * move the device between states 0 to 4 through reset, setListener, getCrypto, startPinEntry and
 * startMessageEntry. Each of these calls records stateCode and queues a StateChangeTask, which
 * calls onStateChanged and so the subclass's _changeMode. States 2, 3 and 4 are exclusive: while
 * one holds, those public calls throw until the handed-out control or resource is released, which
 * sets state 0.
 */
package ru.torteza.hdw.dev.epp.control;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;

import ru.torteza.hdw.DeviceId;
import ru.torteza.hdw.TaskWorker;
import ru.torteza.hdw.base.BaseDevice;
import ru.torteza.hdw.dev.epp.EntryListener;
import ru.torteza.hdw.dev.epp.EppCrypto;
import ru.torteza.hdw.dev.epp.EppDevice;
import ru.torteza.hdw.dev.epp.EppOptions2;
import ru.torteza.hdw.dev.epp.EppResource;
import ru.torteza.hdw.dev.epp.KeyNotFoundException;
import ru.torteza.hdw.dev.epp.KeyTag;
import ru.torteza.hdw.dev.epp.ListenerHolder;
import ru.torteza.hdw.dev.epp.PinRequest;
import ru.torteza.hdw.dev.epp.UidStore;
import ru.torteza.io.serial.SerialPort;
import ru.torteza.io.util.SerialPortInfo;

public abstract class EppDriver extends BaseDevice
		implements Runnable, EppDevice, ru.torteza.hdw.dev.epp.EppDriver {

	private static final String DRIVER_VERSION = "1.0.1";

	private Logger logger;

	/**
	 * Both threads are created in the constructor but not started here; getThreads hands out this
	 * same list.
	 */
	private final List<Thread> threads;

	protected final TaskWorker taskWorker;

	private final EppOptions2 options;

	protected SerialPort port = null;

	/**
	 * State 0 is set by reset, release and poll I/O failures, 1 by setListener, and 2, 3 and 4 by
	 * the crypto, PIN entry and message entry calls. It is volatile, and every write happens under
	 * the object lock.
	 */
	private volatile int stateCode = 0;

	private EppCrypto crypto;

	private EppResource resourceOne;

	private UidStore uidStore;
	/**
	 * Set by startPinEntry before the switch to state 3, so a failing switch can reach this
	 * request's listener.
	 */
	protected PinRequest pinRequest;
	/**
	 * Set by startMessageEntry before the switch to state 4, for the same reason.
	 */
	protected ListenerHolder listenerHolder;

	private EppResource resourceTwo;

	protected EntryListener entryListener;

	protected EppDriver(DeviceId deviceId, Logger logger, EppOptions2 eppOptions) {
		this(deviceId, null, logger, eppOptions);
	}

	protected EppDriver(DeviceId deviceId, SerialPort port, Logger logger, EppOptions2 eppOptions) {
		this(deviceId, port, logger, null, eppOptions);
	}

	/**
	 * Registers the driver loop thread, named after the device type, first, and the task worker
	 * thread second.
	 */
	protected EppDriver(DeviceId deviceId, SerialPort port, Logger logger, UidStore uidStore, EppOptions2 eppOptions) {
		super(deviceId, DRIVER_VERSION, logger);
		this.logger = logger;
		this.port = port;
		this.uidStore = uidStore;
		this.options = eppOptions;
		taskWorker = new TaskWorker(logger);
		threads = new LinkedList<>();
		threads.add(new Thread(this, "drv(" + deviceId.getType() + ')'));
		threads.add(new Thread(taskWorker, "DriverTaskBus"));
	}

	@Override
	public final EppDevice getDevice() {
		return this;
	}

	@Override
	public final List<Thread> getThreads() {
		return threads;
	}

	protected abstract void connect() throws InterruptedException;

	@Override
	public final void run() {
		logger.info("Start encrypted PINPad driver");
		if (port != null)
			logger.info("Port: " + SerialPortInfo.describe(port));
		logger.info("Driver: " + getDeviceId().getType() + ", number: " + getDeviceId().getNumber());
		try {
			connect();
			// An IOException from poll only drops the state to 0 and pauses before polling again;
			// the loop ends only when the thread is interrupted.
			while (!Thread.currentThread().isInterrupted()) {
				try {
					poll();
				} catch (IOException ex) {
					changeState(0);
					pauseWithJitter(500, 500);
				}
			}
		} catch (InterruptedException ex) {
			// Restores the interrupt flag so whoever owns the thread can still see why it stopped.
			Thread.currentThread().interrupt();
		}
		// Reached after both a normal exit and an interrupted exit, so the port is closed either
		// way.
		if (port != null) {
			port.close();
		}
		logger.info("Stop thread");
	}

	protected abstract void poll() throws IOException, InterruptedException;

	@Override
	public final synchronized int getState3() {
		return stateCode;
	}

	@Override
	public final synchronized void reset() {
		// Reset is refused while an exclusive state holds; only the holder's release returns the
		// device to 0.
		if (isExclusive()) {
			throw new IllegalStateException("The device is used in exclusive mode");
		}
		changeState(0);
	}

	/**
	 * Switches the device into the new state. Runs on the task worker thread.
	 */
	protected abstract void _changeMode(int mode) throws IOException, InterruptedException;

	/**
	 * A failed switch into state 3 or 4 reports error 4 to that request's listener; failures in
	 * other states are only logged.
	 */
	protected final void onStateChanged(int newState) {
		try {
			_changeMode(newState);
		} catch (InterruptedException ex) {
			// Restores the interrupt flag rather than treating interruption as a failed switch.
			Thread.currentThread().interrupt();
		} catch (Exception ex) {
			logger.warn(ex.getMessage());
			if (newState == 3 && pinRequest != null) {
				pinRequest.getListener().onProgress(4);
			}
			if (newState == 4 && listenerHolder != null) {
				listenerHolder.getListener().onProgress(4);
			}
		}
	}

	@Override
	public final synchronized void setListener(EntryListener listener) {
		if (isExclusive()) {
			throw new IllegalStateException("The device is used in exclusive mode");
		}
		// Stored before the state switch, so the queued task already sees the new listener.
		entryListener = listener;
		changeState(1);
	}

	@Override
	public synchronized EppCrypto getCrypto() {
		if (isExclusive()) {
			throw new IllegalStateException("The device is used in exclusive mode");
		}
		if (stateCode == 2) {
			throw new IllegalStateException("The device is in this state");
		}
		changeState(2);
		return crypto;
	}

	@Override
	public synchronized EppResource startPinEntry(PinRequest request) {
		if (isExclusive()) {
			throw new IllegalStateException("The device is used in exclusive mode");
		}
		if (stateCode == 3) {
			throw new IllegalStateException("The device is in this state");
		}
		// The request is stored before changeState, so the worker's error path finds this request
		// and not an older one.
		pinRequest = request;
		changeState(3);
		return resourceOne;
	}

	@Override
	public synchronized EppResource startMessageEntry(ListenerHolder request) {
		if (isExclusive()) {
			throw new IllegalStateException("The device is used in exclusive mode");
		}
		if (stateCode == 4) {
			throw new IllegalStateException("The device is in this state");
		}
		listenerHolder = request;
		changeState(4);
		return resourceTwo;
	}

	/**
	 * Only called with the lock already held; Java monitors are reentrant, so the nested
	 * synchronized does not block.
	 */
	private synchronized boolean isExclusive() {
		return stateCode == 3 || stateCode == 2 || stateCode == 4;
	}

	/**
	 * Rejects null with NullPointerException before it reaches the list.
	 */
	private void addThread(Thread thread) {
		if (thread == null) {
			throw new NullPointerException("Thread is null");
		}
		threads.add(thread);
	}

	public final void changeState(int newState) {
		// Writing the state and submitting the task in one block keeps submissions in the same
		// order as the writes. For example, reset followed by setListener submits mode 0 and then
		// mode 1.
		synchronized (this) {
			stateCode = newState;
			taskWorker.submit(new StateChangeTask(newState));
		}
	}

	public final void clearListener(EntryListener expectedListener) {
		synchronized (this) {
			// Compares by identity, so a caller holding an older listener cannot clear one
			// installed after it.
			if (entryListener == expectedListener) {
				entryListener = null;
			}
		}
	}

	@Override
	public final EppOptions2 getOptions() {
		return options;
	}

	/**
	 * The device's UID is the 16-byte one of its UID store.
	 */
	@Override
	public byte[] readUid() throws KeyNotFoundException, IOException {
		// Without a store the caller gets KeyNotFoundException rather than a NullPointerException.
		if (uidStore == null) {
			throw new KeyNotFoundException("UID store is not set");
		}
		return uidStore.getUid(UidStore.UID16_LENGTH);
	}

	private void checkPinKey() throws IOException {
		try {
			// A missing PIN key is reported through notifyProblem instead of being thrown; an
			// IOException still propagates.
			getKcv(1, KeyTag.PinKey);
		} catch (KeyNotFoundException e) {
			notifyProblem("Master key " + KeyTag.PinKey + " is not found");
		}
	}

	final class StateChangeTask implements Runnable {

		private EppDriver driver;

		/**
		 * Captured at submit time, so the worker applies each requested mode even if stateCode has
		 * changed since.
		 */
		private final int mode;

		public StateChangeTask(int mode) {
			driver = EppDriver.this;
			this.mode = mode;
		}

		@Override
		public final void run() {
			driver.onStateChanged(mode);
		}

	}

}
