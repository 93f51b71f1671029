/*
 * Runs on the AWT event queue to build and show a warning dialog for the selected service. It
 * attaches a WarningDialogListener, which decides whether the payment continues.
 */
package ru.torteza.application;

import i18n.LocalizedMessages;

import java.text.MessageFormat;

import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;

final class WarningDialogTask implements Runnable {
	final PaymentMenuListener2 owner;
	private String messageId;
	private String serviceName;

	WarningDialogTask(final PaymentMenuListener2 owner, final String messageId,
			final String serviceName) {
		this.owner = owner;
		this.messageId = messageId;
		this.serviceName = serviceName;
	}

	@Override
	public final void run() {
		final DialogScreen dialog;
		(dialog = ComponentFactory.getInstance().createDialog(
				DialogType.Warning,
				MessageFormat
						.format(LocalizedMessages.get(this.messageId, this.owner.locale),
								this.serviceName), 10, DC.cases(2, this.owner.locale),
				UserCase.Ok)).addListener(new WarningDialogListener(this));
		this.owner.context.showDialog(dialog);
	}
}
