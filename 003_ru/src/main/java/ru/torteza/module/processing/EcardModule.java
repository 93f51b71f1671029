/*
 * Runs the card-payment step of processing. If the session pack is live and has payment type 0, it
 * stores the environment, registers an EcardListener on the transport and passes the basic out sum
 * to the injected AnswerListener. Otherwise it sends "Cancel" and falls through to the inherited
 * processing. Event 5 from the card side opens a "card/info" wait screen, whose WaitScreenListener
 * sends "Enter" on next, or "Cancel" plus a full payout once the user confirms. A result resumes
 * the inherited processing, and an error cancels the pack and pays everything back. Both inner
 * listeners read ecardEnvironment, which only runProcessing sets.
 */
package ru.torteza.module.processing;

import i18n.LocalizedMessages;

import java.util.HashMap;
import java.util.Map;

import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Session;
import ru.torteza.application.CommonContentScreen;
import ru.torteza.application.transport.TransportHolder;
import ru.torteza.cash.Sum;
import ru.torteza.ecard.AnswerListener;
import ru.torteza.ecard.TPOListener;
import ru.torteza.ecard.model.Detail;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui.useraction.UserAction;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.description.InfoScreenDescription;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.service.comission.SumResult;

/**
 * Модуль обработки карт оплаты.
 */
final public class EcardModule extends PaymentProcessingModule {

	/*
	 * Карта оплаты
	 */
	private AnswerListener ecardListener;
	/**
	 * Environment of the current card run, read by both inner listeners for locale and payout
	 * module, and handed back to the inherited processing on success.
	 */
	private Environment    ecardEnvironment;

	/*
	 * Ключ параметра номинала
	 */
	private static String  nominalKey = "#ecard.nominal";

	/**
	 * Конструктор
	 * 
	 * @param context
	 *            Контекст приложения
	 * @param ecard
	 *            Процессинг
	 */
	public EcardModule(final AppContext context, final AnswerListener ecard) {
		super(context);
		ecardListener = ecard;
	}

	/**
	 * Метод обработки операции.
	 * 
	 * @param environment
	 *            Окружение
	 */
	@Override
	protected final void runProcessing(final Environment environment) {
		// Если платеж уже отменен или не того типа, отменяем операцию по карте и передаём обработку дальше
		if (Session.getInstance().getPack().isCancel() || (Session.getInstance().getPack().getPaymentType() != 0)) {
			// The card side is told to cancel before the pack moves on, so no card operation stays
			// open for a pack that will not be paid by card.
			ecardListener.onAction("Cancel");
			super.runProcessing(environment);
			return;
		}

		// Stored before the listener is registered and the payment starts, so callbacks caused by
		// onPayment find the environment already set.
		ecardEnvironment = environment;
		TransportHolder.getTransport().setListener(new EcardListener());
		// Only the basic part of the out sum is sent to the card side, as computed in the pack's
		// SumResult.
		ecardListener.onPayment(Session.getInstance().getPack().getSumResult().getOut().getBasicSum());
	}

	/**
	 * Gives the inner listener a path to the superclass runProcessing; calling runProcessing from
	 * there would re-enter this override and start the card payment again.
	 */
	private void baseRunProcessing(final Environment environment) {
		super.runProcessing(environment);
	}

	/**
	 * Обработчик ответов и ошибок платежной карты
	 */
	final class EcardListener implements TPOListener {

		@Override
		public final void onEvent(final int eventCode, final Detail detail, final AnswerListener al) {
			switch (eventCode) {

			// Вставьте карту
			case 5:{
				UserAction.getInstance().update();
				log.info(">>>PRESENT_CARD_FOR_WRITE_SCREEN");
				// The wait indicator is shown before the info screen is built, so the terminal
				// shows something while screen init runs.
				context.showWait(null);
				CommonScreen screen = CommonScreenStore.getScreen("card/info");
				screen.setListener(new WaitScreenListener(al));
				InfoScreenDescription description;
				try {
					description = new InfoScreenDescription("info");
					description.setTitle(LocalizedMessages.get("Provider.ecard.require.title", ecardEnvironment.getLocale()));
					description.setInfo(LocalizedMessages.get("Provider.ecard.require.text", ecardEnvironment.getLocale()));
					description.setButtons(new HashMap<>());
					// An empty buttons map and empty init data mean the screen shows only the
					// localized title and text.
					screen.init(description, InputScreenHelper.createScreenInit(ecardEnvironment, new HashMap<String, Object>()));
					context.showScreen(new CommonContentScreen(screen));
				} catch (InitException e) {
					log.error(e, e);
				}
				break;
			}

			// Event codes other than 5 are ignored and leave the current screen as it is.
			default:
				break;
			}
		}

		@Override
		public void onError(final long errorCode, final String exception) {
			log.error(exception);
			SumResult sr = Session.getInstance().getPack().getSumResult();
			Session.getInstance().getPack().setCancel(true);
			sr.setCommission(new Sum());
			sr.setOut(new Sum());
			sr.setOutProv(new Sum());
			// All inserted money becomes change: with cash 500 and cashless 0, change is 500 while
			// commission and out sums are zeroed.
			sr.setChange(sr.getCash().add(sr.getCashLess()));
			Session.getInstance().getPack().getPayments().get(0).setSumOut(new Sum());
			ecardEnvironment.getPayoutModule().start(ecardEnvironment);
		}

		@Override
		public void onResult(final Detail info) {
			// A successful card result continues with the inherited processing in the same
			// environment.
			baseRunProcessing(ecardEnvironment);
		}
	}

	/**
	 * Обработчик действий на экране ожидания карты
	 */
	final class WaitScreenListener extends ScreenAdapter {

		private AnswerListener listener;

		/**
		 * Конструктор
		 * 
		 * @param al
		 *            Обработчик действия
		 */
		public WaitScreenListener(final AnswerListener al) {
			super();
			listener = al;
		}

		@Override
		public final void onAction(final String action, final Map<String, Object> data, final Runnable cancelListener) {
			log.info("Action on wait screen: " + action);
			UserAction.getInstance().update();

			// Any action other than next asks for confirmation instead of cancelling at once.
			if (!ActionType.isNext(action)) {
				log.info("Cancel card module operation");
				DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Question, LocalizedMessages.get("Provider.ecard.dialog.cancel", ecardEnvironment.getLocale()), 20,
				        DC.cases(2, ecardEnvironment.getLocale()), UserCase.Ok);

				dialog.addListener(new DialogListener() {

					@Override
					public final void dialogClosed(final UserCase userCase) {
						log.info("User make choise " + userCase);

						// The user stepped back from cancelling, so only the screen's own cancel
						// hook runs and the card operation stays active.
						if (userCase == UserCase.Cancel) {
							PaymentHelper.runIfPresent(cancelListener);
						}

						else {
							// Any other choice cancels the card operation first, then zeroes the
							// sums so the payout returns the full amount.
							listener.onAction("Cancel");

							log.info("Make full payout");

							SumResult sr = Session.getInstance().getPack().getSumResult();
							Session.getInstance().getPack().setCancel(true);
							sr.setCommission(new Sum());
							sr.setOut(new Sum());
							sr.setOutProv(new Sum());
							sr.setChange(sr.getCash().add(sr.getCashLess()));
							Session.getInstance().getPack().getPayments().get(0).setSumOut(new Sum());

							ecardEnvironment.getPayoutModule().start(ecardEnvironment);
						}
					}
				});
				dialog.show(context.getShell());
			} else {
				log.info("Send netx action to tmm");
				listener.onAction("Enter");
			}
		}
	}
}
