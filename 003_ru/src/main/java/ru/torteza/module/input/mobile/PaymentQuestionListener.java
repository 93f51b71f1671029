/*
 * Acts on the unknown-number question. Ok reports the number and goes on to confirmation, Cancel
 * runs the number screen's cancel listener, and any other case, including Timeout, cancels the
 * module.
 */
package ru.torteza.module.input.mobile;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.PaymentHelper;

final class PaymentQuestionListener implements DialogListener {
	private MobileProvider owner;

	PaymentQuestionListener(MobileProvider owner) {
		this.owner = owner;
	}
	@Override
	public final void dialogClosed(UserCase userCase) {
		owner.log.info("Пользователь выбрал "+userCase);
		if (userCase == UserCase.Ok) {
			owner.provider.reportNumberFault(owner.originalMenuItem, owner.phoneNumber);
			owner.showConfirm();
		} else if (userCase == UserCase.Cancel) {
			PaymentHelper.runIfPresent(owner.cancelListener);
		} else {
			owner.cancel(null);
		}
	}
}
