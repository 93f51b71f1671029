/*
 * Counter-locked notifier that sends the action type with an empty map on the event thread. Its
 * cancel callback only unlocks.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.awt.EventQueue;
import java.util.HashMap;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ScreenListener;

public class SimpleActionNotifier implements ActionNotifier {
	private int lock; // 1-lock,0-not lock
	private ScreenListener listener;

	public SimpleActionNotifier() {
	}

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	@Override
	public void init() {
		unlock();
	}

	@Override
	public synchronized void notify(final String type) {
		if (lock == 0) {
			lock = 1;
			// The lock is taken at once, before the deferred dispatch runs, so repeated calls in
			// between count as rejected.
			EventQueue.invokeLater(new Runnable() {
				@Override
				public void run() {
					listener.onAction(type, new HashMap<String, Object>(), new LocalCancelListener());
				}
			});
		} else {
			lock++;
			if (lock == 3 || lock % 10 == 0) {
				ProblemNotifier.notifyProblemOnce("SimpleActionNotifier: Try " + type + " action on locked notifier, count: " + lock);
			}
			// Unlike the other notifiers, reaching 10 only files a problem report and requests no
			// restart.
			if (lock >= 10) {
				ProblemNotifier.notifyProblemOnce("Action blocked=" + type);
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
