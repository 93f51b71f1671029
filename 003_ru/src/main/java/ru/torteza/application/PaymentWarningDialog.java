/*
 * Runs on the event thread to ask the user whether a payment should continue despite a printer
 * problem. It reads the locale, logger and context directly from the owning PaymentMenuListener,
 * then either forwards the stored selection or returns to the main menu.
 */
package ru.torteza.application;

import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;

final class PaymentWarningDialog implements Runnable {
	
	/**
	 * The owner's package-private fields and forwardAction are used directly, so the owner must
	 * already hold the selected item.
	 */
	final PaymentMenuListener owner;
	
	private String message;
	
	PaymentWarningDialog(PaymentMenuListener owner, String message) {
		this.owner = owner;
		this.message = message;
	}
	
	@Override
    public final void run() {
    	DialogScreen paymentWarning;        	
        paymentWarning = ComponentFactory.getInstance().
                createDialog(DialogType.Question, message, 10, DC.cases(12, owner.locale), UserCase.Ok);
        paymentWarning.addListener(new DialogListener() {
            @Override
            public void dialogClosed(UserCase userCase) {
            	owner.logger.info("Пользователь выбрал "+userCase);
                // Only Ok continues the payment; any other case, including one the dialog may
                // report on its own, returns to the main menu.
                if(userCase == UserCase.Ok) {
                	owner.forwardAction();
                } else {
                	owner.context.returnToMainMenu();
                }
            }
        });
     
        owner.context.showDialog(paymentWarning);
	}

}
