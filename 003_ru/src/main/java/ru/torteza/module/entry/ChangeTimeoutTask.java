/*
 * Polls every 2000 ms, until its thread is interrupted, for change left in the session's current
 * keeper that should be given up. A non-empty keeper triggers cancelPayment when the current
 * module is of type 0, or of type 1 with the user idle past cancelTimeout; with showDialog on, a
 * type-1 module first asks the user and cancels only on Cancel. cancelPayment marks both session
 * packs as timed out, passes the payment to fault processing, clears the keeper and change date,
 * and shows an info dialog whose text depends on that processing's result; closing it returns to
 * the main menu.
 */
package ru.torteza.module.entry;

import i18n.LocalizedMessages;

import java.text.MessageFormat;
import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.LogChannels;
import ru.torteza.app.configuration.AppDefaults;
import ru.torteza.app.context.MainContext;
import ru.torteza.app.context.PaymentOperations;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.module.Module;
import ru.torteza.module.PackPayments;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.srv.connector.QueuedServerConnector;
import ru.torteza.system.util.ThreadUtil;

public final class ChangeTimeoutTask implements Runnable {

    private final static Logger log =  LogChannels.payLogger;

	/**
	 * Idle limit, default 30, read once when the class loads; also handed to the menu through
	 * getCancelTimeout.
	 */
	private static int cancelTimeout = AppDefaults.getInstance().getIntegerValue(
		"Manager.change.cancel.timeout", 30
	);
	
	/**
	 * When false, which is the default, change is cancelled straight away instead of asking the
	 * user first.
	 */
	private static boolean showDialog = AppDefaults.getInstance().getBooleanProperty(
		"Manager.change.cancel.timeout.show-dialog", 
		false
	);

	private final QueuedServerConnector connector;
	
	private final MainContext context;
	
	public ChangeTimeoutTask(QueuedServerConnector queuedConnector, MainContext context) {
        connector = queuedConnector;
		this.context = context;
		// Stops events on this shared logger from also reaching its parent loggers' appenders.
		log.setAdditivity(false);
	}
	
	@Override
	public final void run() {
		while (!Thread.currentThread().isInterrupted()) {
			Module module = context.getModuleStore().getModule();
			if (module != null) {
			
				// Type 0 cancels whatever the idle time; type 1 only once the idle timeout has
				// elapsed.
				if (
					(
						module.getType() == 1 && 
						UserAction.getInstance().isElapsed(cancelTimeout)
					) || module.getType() == 0 
				) {
				
					Keeper kp = Session.getInstance().getCurrentKeeper();
					
					if (kp != null && !kp.getSum().isEmpty()) {
						// Resets the idle clock, so in a type-1 module the check cannot fire again
						// until another full timeout passes.
						UserAction.getInstance().update();
						
						log.info("Вышел таймаут зачисления сдачи "+kp);
							
						boolean localShowDialog = showDialog;
						// Type 0 never shows the question dialog, even when showDialog is set.
						if (module.getType() == 0) {
							localShowDialog = false;
						}
						
						if (localShowDialog) {
								
							log.info("Спрашиваем пользователя нужно ли ему еще время");
							
							DialogScreen dialog = ComponentFactory.getInstance().createDialog(
								DialogType.Question, 
								LocalizedMessages.get("Dialog.change.cancel.timeout.dialog", Locale.getDefault()),
								20,
								DC.cases(24, Locale.getDefault()),
								UserCase.Cancel
							);
							
							dialog.addListener(new DialogListener() {
							
								@Override
								public final void dialogClosed(UserCase userCase) {
								
									log.info("Пользователь выбрал "+userCase);
								
									// Only a Cancel choice gives up the change; any other choice
									// keeps the keeper, and a later pass checks it again.
									if (userCase == UserCase.Cancel) {
										log.info("Отправляем остаток на сервис сбережения средств");
									
										cancelPayment();
									}
								
								}
							
							});
							
							context.showDialog(dialog);
							
						} else {
							log.info("Отправляем остаток на сервис сбережения средств");
						
							cancelPayment();
						}
						
					}
				}
			}
			
			ThreadUtil.sleep(2000);
		}
	}
	
	public static int getCancelTimeout() {
		return cancelTimeout;
	}
	
	private void cancelPayment() {
	
		Session.getInstance().getPack().setTimeout(true);
		Session.getInstance().getCorrectPack().setTimeout(true);
		
		PackPayments.logPack("Последние данные", Session.getInstance().getPack());

		boolean toSave = PaymentOperations.processFaultPayment(connector, true);
		
		Session.getInstance().setChangeDate(null);
		Session.getInstance().setCurrentKeeper(null);
		
		// Empty support text is used if the dealer lookup fails, so the message can still be
		// formatted.
		String support = "";
		try {
			support = ReferenceManager.getInstance().getDealer().getSupport();
		} catch (ReferenceException e) {}
		
		String message;
		if (toSave) {
			message = MessageFormat.format(
				LocalizedMessages.get("Dialog.change.cancel.timeout", Locale.getDefault()), 
				support
			);
		} else {
			message = MessageFormat.format(
				LocalizedMessages.get("Dialog.change.cancel.timeout.ignore", Locale.getDefault()), 
				support
			);
		}

		DialogScreen dialog = ComponentFactory.getInstance().createDialog(
			DialogType.Info, 
			message,
			20,
			DC.cases(8, Locale.getDefault()),
			UserCase.Ok
		);

		dialog.addListener(new DialogListener() {
		
			@Override
			public final void dialogClosed(UserCase userCase) {
				context.returnToMainMenu();
			}
		
		});

		context.showDialog(dialog);
		
	}

}
