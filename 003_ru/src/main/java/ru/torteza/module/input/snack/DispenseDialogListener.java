/*
 * Once the dispense error dialog closes, whatever button was pressed, passes the failed result and
 * the callback's environment on to SnackDispenseModule.handleDispenseError.
 */
package ru.torteza.module.input.snack;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

final class DispenseDialogListener implements DialogListener {
	private Object object;
	private DispenseCallback callback;
	
	DispenseDialogListener(DispenseCallback callback, Object object) {
		this.callback = callback;
		this.object = object;
	}

	@Override
	public void dialogClosed(UserCase uc) {
		callback.outer.handleDispenseError(object, callback.environment);
	}
}
