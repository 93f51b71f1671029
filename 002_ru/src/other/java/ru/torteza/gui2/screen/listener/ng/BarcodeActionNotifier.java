/*
 * Sends each action with a preset barcode map, guarded by a counter lock. The first call locks and
 * dispatches; only the cancel callback passed along, or init, unlocks it. Calls made while locked
 * raise the counter and escalate to problem reports and a restart request.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ScreenListener;

public class BarcodeActionNotifier implements ActionNotifier {

	private ScreenListener listener;
	private Map<String, Object> barcodeData;
	/**
	 * 0 means free, 1 means an action is pending, and higher values count rejected attempts.
	 */
	private int lock; // 1-lock,0-not lock

	public BarcodeActionNotifier() {
	}

	public void setBarcodeData(Map<String, Object> barcodeData) {
		this.barcodeData = barcodeData;
	}

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	@Override
	public void init() {
		unlock();
	}

	/**
	 * Locks without dispatching, so every notify call is rejected until init runs or a pending
	 * cancel callback unlocks.
	 */
	public synchronized void lock(){
		lock = 1;
	}

	@Override
	public synchronized void notify(String type) {
		if (lock == 0) {
			lock = 1;
			// With no listener the lock is still taken, and only init releases it.
			if (listener != null) {
				Map<String, Object> data = barcodeData;
				// Without preset barcode data an empty map is sent instead.
				if (data == null) {
					data = new LinkedHashMap<String, Object>();
				}

				listener.onAction(type, data, new LocalCancelListener());
			}
		} else {
			lock++;
			if (lock == 3 || lock % 10 == 0) {
				ProblemNotifier.notifyProblemOnce("BarcodeActionNotifier: Try " + type + " action on locked notifier, count:" + lock);
			}
			if (lock >= 10) {
				ProblemNotifier.requestRestart("Action blocked=" + type);
			}
		}
	}

	private synchronized void unlock() {
		lock = 0;
	}

	private class LocalCancelListener implements Runnable {
		@Override
		public void run() {
			unlock();
		}
	}

}
