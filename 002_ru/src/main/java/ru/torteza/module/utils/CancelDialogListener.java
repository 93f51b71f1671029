/*
 * Dialog listener that, whenever the dialog closes and whatever the user chose, passes its stored
 * cancel callback to PaymentHelper.runIfPresent.
 */
package ru.torteza.module.utils;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.PaymentHelper;

public class CancelDialogListener implements DialogListener {
	private Runnable cancelListener;

	public CancelDialogListener(Runnable cancelListener) {
		this.cancelListener = cancelListener;
	}
	
	@Override
	public void dialogClosed(UserCase userCase) {
		PaymentHelper.runIfPresent(cancelListener);
	}
}
