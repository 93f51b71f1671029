/*
 * Notifier for one numeric input field, guarded by the same counter lock as the other notifiers.
 * Next, Edit and pay-part actions carry the field's element built from the model; other types send
 * an empty map. The cancel callback only unlocks. Field and model must be set before such an
 * action when a listener exists.
 */
package ru.torteza.gui2.screen.listener.ng;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenListener;
import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.field.InputField;

public class NumericActionNotifier implements ActionNotifier {

	private ScreenListener listener;
	private InputField field;
	private InputFieldModel model;
	private int lock; // 1-lock,0-not lock
	/**
	 * Static, so one value is shared by every instance; nothing in this class reads it.
	 */
	private static int valueCheckBox;

	public NumericActionNotifier() {
	}

	public void setField(InputField field) {
		this.field = field;
	}

	public static int getValueCheckBox() {
		return valueCheckBox;
	}

	public static void setValueCheckBox(int valueCheckBox) {
		NumericActionNotifier.valueCheckBox = valueCheckBox;
	}

	public void setListener(ScreenListener listener) {
		this.listener = listener;
	}

	public void setModel(InputFieldModel model) {
		this.model = model;
	}

	@Override
	public void init() {
		unlock();
	}

	@Override
	public synchronized void notify(String type) {
		if (lock == 0) {
			lock = 1;
			// With no listener the lock is still taken, and only init frees it.
			if (listener != null) {
				Map<String, Object> data = new LinkedHashMap<String, Object>();
				if (ActionType.isNext(type) || ActionType.isEdit(type) || ActionType.isPayPart(type)) {
					InputElement ie = new InputElement(
							field.getId(), field.getTitle(),
							null, model.getClearValue(),
							field.getModificator().modify(model.getValue()),
							field.getDataFormatter().format(model.getValue()),
							0
					);

					ie.setFlags(field.getFlags());
					data.put(field.getId(), ie);

					// #invalid is added only when validation fails and the value fully matches the
					// non-empty fail pattern. A failing value that does not match the pattern is
					// sent without the marker.
					if (!field.getValidator().validate(model.getValue())) {
						if(field.getFailRegex() != null
								&& !field.getFailRegex().isEmpty()
								&& model.getValue().matches(field.getFailRegex())){
							data.put("#invalid", "true");
						}
					}

				}
				listener.onAction(type, data, new LocalCancelListener());
			}
		} else {
			lock++;
			// Reports go out at counts 3, 10, 20 and so on, and a restart is requested on every
			// rejected call from 10 upward.
			if (lock == 3 || lock % 10 == 0) {
				ProblemNotifier.notifyProblemOnce("NumericActionNotifier: Try " + type + " action on locked notifier, count:" + lock);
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
