/*
 * Counter-locked notifier for a single input component. Next and Edit actions let the component
 * write its data into the map, other types send it empty, and the cancel callback unlocks. The
 * component only supplies data here and is not disabled.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.input.InputComponent;

public class NumericCommonActionNotifier implements ActionNotifier {

	private int lock; // 1-lock,0-not lock
	private ScreenListener listener;
	private InputComponent component;

	@Override
	public void init() {
		unlock();
	}

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	public void setComponent(InputComponent component) {
		this.component = component;
	}

	@Override
	public void notify(String type) {
		if (lock == 0) {
			lock = 1;
			// With no listener set, the lock is taken and only init frees it.
			if (listener != null) {
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				if (ActionType.isNext(type) || ActionType.isEdit(type)) {
					// The component must be set before a Next or Edit action.
					component.putData(data);
				}

				listener.onAction(type, data, new LocalCancelListener());
			}
		} else {
			lock++;
			// A report goes out at a count of 3 and at each multiple of 10.
			if (lock == 3 || lock % 10 == 0) {
				ProblemNotifier.notifyProblemOnce("NumericCommonActionNotifier: Try " + type + " action on locked notifier, count:" + lock);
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
