/*
 * Collects data from a list of input components and hands it to the screen listener, either as an
 * action or as a popup request. A counter lock lets one request through at a time. For actions,
 * the cancel callback re-enables the components and unlocks. Rejected calls count up, are reported
 * at 3 and at multiples of 10, and request a restart from 10 on.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenInit;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.input.InputComponent;
import ru.torteza.input.model.screen.description.ScreenDescription;

public class CommonActionNotifier implements ActionNotifier {

	private int lock; // 1-lock,0-not lock
	private ScreenListener listener;
	private List<InputComponent> components;

	@Override
	public void init() {
		unlock();
	}

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	public void setComponents(List<InputComponent> components) {
		this.components = components;
	}

	@Override
	public synchronized void notify(String type) {
		if (lock == 0) {
			lock = 1;
			Map<String, Object> data = new LinkedHashMap<String, Object>();
			// Only Next, Edit and SMS-success actions gather component data and disable the
			// inputs; other types send an empty map.
			if (ActionType.isNext(type) || ActionType.isEdit(type) || ActionType.isSMSSuccess(type)) {
				for (InputComponent ic : components) {
					ic.putData(data);
					ic.getComponent().setEnabled(false);
				}
			}

			listener.onAction(type, data, new LocalCancelListener());
		} else {
			lock++;
			// Example: after a dispatch the lock is 1. The second rejected call makes it 3 and is
			// reported, and the ninth makes it 10, which is reported and requests a restart.
			if (lock == 3 || lock % 10 == 0) {
				ProblemNotifier.notifyProblemOnce("CommonActionNotifier: Try " + type + " action on locked notifier, count:" + lock);
			}
			if (lock >= 10) {
				ProblemNotifier.requestRestart("Action blocked=" + type);
			}
		}
	}

	public synchronized void notifyPopup(ScreenDescription sd, ScreenListener callBackListener, Locale locale) {
		if (lock == 0) {
			lock = 1;
			Map<String, Object> data = new LinkedHashMap<String, Object>();

			// Popups always gather data from every component and disable them, whatever the
			// action.
			for (InputComponent ic : components) {
				ic.putData(data);
				ic.getComponent().setEnabled(false);
			}

			// The lock is 1 at this point, so all three int arguments receive 1.
			ScreenInit si = new ScreenInit(
					null, null, null, null, data, lock, lock, lock, locale, null, 0.0, true, null, null, null, null, null, null
			);

			// No cancel callback goes with the popup, so the lock and the disabled components stay
			// until init runs or an earlier action's cancel callback unlocks.
			listener.showPopup(sd, si, callBackListener);
		} else {
			lock++;
			if (lock == 3 || lock % 10 == 0) {
				ProblemNotifier.notifyProblemOnce("CommonActionNotifier: Try " + "Popup" + " action on locked notifier, count:" + lock);
			}
			if (lock >= 10) {
				ProblemNotifier.requestRestart("Action blocked=" + "Popup");
			}
		}
	}

	/**
	 * Uses the JVM default locale.
	 */
	public synchronized void notifyPopup(ScreenDescription sd, ScreenListener callBackListener) {
		notifyPopup(sd, callBackListener, Locale.getDefault());
	}

	private synchronized void unlock() {
		lock = 0;
	}

	private class LocalCancelListener implements Runnable {
		@Override
		public void run() {
			for (InputComponent ic : components) {
				ic.getComponent().setEnabled(true);
			}
			unlock();
		}
	}

}
