/*
 * Applies the answer to the operator change question. Ok takes service, commission, notes and
 * coins from the detected operator's menu item. Any other answer reverts to the original item.
 * Both then go on to showConfirm.
 */
package ru.torteza.module.input.mobile;

import java.util.Date;

import ru.torteza.app.context.PaymentOperations;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.UserCase;

final class OperatorChangeListener implements DialogListener {
	private MobileProvider owner;

	OperatorChangeListener(MobileProvider owner) {
		this.owner = owner;
	}
	@Override
	public final void dialogClosed(UserCase userCase) {
		owner.log.info("Пользователь выбрал "+userCase);
		if (userCase == UserCase.Ok) {
			owner.service = owner.selectedMenuItem.getService();
			owner.commission = owner.selectedMenuItem.getCommission();
			Date date = new Date();
			owner.environment.setAllowedNotes(PaymentOperations.getAllowedCashUnits(
					owner.selectedMenuItem, 3, date));
			owner.environment.setAllowedCoins(PaymentOperations.getAllowedCashUnits(
					owner.selectedMenuItem, 4, date));
		} else {
			// Service and commission stay as the Next handler set them from the original item.
			owner.selectedMenuItem = owner.originalMenuItem;
		}
		owner.showConfirm();
	}				
}
