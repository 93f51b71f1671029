/*
 * Handles a payment that should have gone online but failed, by asking the customer to retry or
 * cancel. isErrorHandled clears sensitive data and shows a question dialog, adding the error text
 * when it is not blank. Closing the dialog reverts the last card operation for tools 2 and 3; then
 * Ok restores the input module and any other choice calls finishOnlineError. That method zeroes
 * the outgoing sums and cancels the pack. For card tools it then closes the card session, and a
 * SessionEndModule moves on to the ending module; for other tools it starts the payout.
 * askSmsCheck also closes the card session first for card tools and resumes the inherited check
 * afterwards.
 */
package ru.torteza.module.processing;

import i18n.LocalizedMessages;

import java.text.MessageFormat;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.cash.Keeper;
import ru.torteza.cash.Sum;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.card.CardEventHandler;
import ru.torteza.module.card.CardModuleStore;
import ru.torteza.module.input.Environment;
import ru.torteza.service.comission.SumResult;
import ru.torteza.srv.api.operation.ProcessingResult;

/**
 * Модуль обработки сообщения о том, что платеж должен уйти в онлайн, но по
 * какой-то причине произошла ошибка. В этом случае есть вероятность того, что на
 * сервер платеж успел прийти, поэтому в обычном режиме мы не принимаем решение, а
 * спрашиваем у клиента что делать: либо попробовать повторить платеж, либо
 * отменить его.
 */
final public class OnlineErrorModule extends PaymentProcessingModule {

	public OnlineErrorModule(final AppContext context) {
		super(context);
	}

	@Override
	protected final void askSmsCheck() {
		int tool = Session.getInstance().getPack().getPaymentTool();
		// Tools 2 and 3 are the ones treated as card payments, here and in the dialog handler.
		final boolean cardRevert = ((tool == 2) || (tool == 3));

		if (cardRevert) {
			// The listener is set before closing, so closeSession reaches a SessionEndModule with
			// error false, which resumes the inherited check through baseStart.
			CardModuleStore.getInstance().getUserInterfaceRelay().setListener(new SessionEndModule(context, currentEnvironment, false));
			CardModuleStore.getInstance().closeSessionQuietly(true);
		} else
			super.askSmsCheck();
	}

	/**
	 * Reaches the superclass askSmsCheck from the inner class; calling askSmsCheck would re-enter
	 * the card branch above.
	 */
	private void baseStart() {
		super.askSmsCheck();
	}

	@Override
	protected final boolean isErrorHandled(final ProcessingResult pr) {
		log.info("OnOnlineError in cardRevert");

		log.info("Ask about action");
		// Sensitive data of the first payment is cleared before the customer chooses, so it is
		// gone on both the retry and the cancel path.
		PaymentHelper.clearSensitiveData(Session.getInstance().getPack().getPayments().get(0));
		DialogScreen dialog;
		// Text such as " timeout " passes this check and is placed into the message through
		// MessageFormat; null or blank text gets the generic message.
		if ((pr.getErrorText() != null) && !pr.getErrorText().trim().isEmpty()) {
			dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, MessageFormat.format(LocalizedMessages.get("Module.processing.online.error.action.text", currentEnvironment.getLocale()), pr.getErrorText()), 20,
			        DC.cases(17, currentEnvironment.getLocale()), UserCase.Cancel);
		} else
			dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get("Module.processing.online.error.action", currentEnvironment.getLocale()), 20,
			        DC.cases(17, currentEnvironment.getLocale()), UserCase.Cancel);

		dialog.addListener(new DialogListener() {

			@Override
			public final void dialogClosed(final UserCase userCase) {
				final int tool = Session.getInstance().getPack().getPaymentTool();

				final boolean cardRevert = ((tool == 2) || (tool == 3));

				if (cardRevert) {
					log.info("Add revert task ");
					CardModuleStore.getInstance().revertLast();

					// After the card revert, fresh SumResult and Keeper objects drop the old
					// amounts, whether the customer retries or cancels.
					Session.getInstance().getPack().setSumResult(new SumResult());
					Session.getInstance().getPack().setKeeper(new Keeper());
				}

				log.info("User make choise " + userCase);

				if (userCase == UserCase.Ok) {
					log.info("Go to input module");
					currentEnvironment.getInputModule().restore();
				} else {
					finishOnlineError(pr.getErrorText(), cardRevert);
				}
			}
		});
		dialog.show(super.context.getShell());
		// Reports the error as handled here; what follows is driven only by the dialog callback.
		return true;
	}

	private void finishOnlineError(final String errorText, final boolean cardRevert) {
		Pack pack = Session.getInstance().getPack();
		if (cardRevert) {
			log.info("Make cardRevert ending");

			// Every amount is zero except the provider fee, and the last argument is null.
			pack.setSumResult(new SumResult(//
			        new Sum(),//
			        new Sum(),//
			        new Sum(),//
			        new Sum(),//
			        new Sum(),//
			        new Sum(),//
			        pack.getProviderFee(),//
			        null));

			pack.setPaybackType(7);
		}

		else {
			log.info("Make full payout");

			SumResult sr = pack.getSumResult();

			sr.setCommission(new Sum());
			sr.setOut(new Sum());
			sr.setOutProv(new Sum());
			// Change equals cash plus cashless: with 300 cash and 0 cashless, 300 is paid back.
			sr.setChange(sr.getCash().add(sr.getCashLess()));
		}

		pack.setCancel(true);
		pack.getPayments().get(0).setSumOut(new Sum());

		// Stored under "online-error-text" in the first payment's data, so later steps can read
		// the failure reason.
		if (errorText != null)
			pack.getPayments().get(0).getData().put("online-error-text", new InputElement("online-error-text", "Error Text", errorText));

		// При оплате картой отменяем операцию по карте и закрываем сессию
		if (cardRevert) {
			pack.setKeeper(new Keeper());
			// The error flag true makes closeSession go to the ending module instead of back to
			// the SMS check.
			CardModuleStore.getInstance().setUserInterfaceListener(new SessionEndModule(context, currentEnvironment, true));
			CardModuleStore.getInstance().revertLast();
			CardModuleStore.getInstance().closeSessionQuietly(false);
		}

		// Иначе сразу переходим на выплату
		else {
			currentEnvironment.getPayoutModule().start(currentEnvironment);
		}
	}

	final class SessionEndModule extends CardEventHandler {

		/**
		 * Picks the step after the card session closes: ending module when true, the inherited
		 * askSmsCheck when false.
		 */
		private boolean error;

		public SessionEndModule(final AppContext context, final Environment environment, final boolean isError) {
			super(context, environment, OnlineErrorModule.this.log);
			this.error = isError;
		}

		@Override
		public final synchronized void closeSession() {
			log.info("Session closed. Go to ending module");

			if (error) {
				currentEnvironment.getEndingModule().end(currentEnvironment);
			}

			else {
				baseStart();
			}
		}
	}
}
