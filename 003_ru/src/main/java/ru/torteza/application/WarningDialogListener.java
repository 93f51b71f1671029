/*
 * Handles the closing of a service warning: Ok resumes the saved menu selection through the owning
 * PaymentMenuListener2, and any other button returns to the main menu.
 */
package ru.torteza.application;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

final class WarningDialogListener implements DialogListener {
	private WarningDialogTask parentTask;

	WarningDialogListener(final WarningDialogTask parentTask) {
		this.parentTask = parentTask;
	}

	@Override
	public final void dialogClosed(final UserCase pressedButton) {
		if (pressedButton == UserCase.Ok) {
			this.parentTask.owner.forwardUserAction();
			return;
		}
		this.parentTask.owner.context.returnToMainMenu();
	}
}
