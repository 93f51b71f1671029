/*
 * Acts on the question shown after a failed online check. Ok goes on to confirmation; any other
 * answer runs the number screen's cancel listener.
 */
package ru.torteza.module.input.mobile;

import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.PaymentHelper;

final class UnknownVerifyListener implements DialogListener {
	private MobileProvider owner;

	UnknownVerifyListener(MobileProvider owner) {
		this.owner = owner;
	}
	@Override
	public final void dialogClosed(UserCase userCase) {
		owner.log.info("Пользователь выбрал "+userCase);
		if (userCase == UserCase.Ok) {
			owner.log.info("Перехожу к блоку подтверждения");
			owner.showConfirm();
		} else {
			PaymentHelper.runIfPresent(owner.cancelListener);
		}
	}
}
