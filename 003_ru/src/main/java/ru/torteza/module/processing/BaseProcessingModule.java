/*
 * Runs the processing step of a payment flow, optionally preceded by an SMS check prompt. open
 * stores the environment and calls the subclass's runProcessing directly, unless a screen was
 * loaded and SmsCheckHelper reports that a check is needed, in which case it asks the user first.
 * Choosing Ok shows the SMS check screen and sets inactivityTimeout to 60. The screen listener and
 * cancel reset it to -1 before calling runProcessing. A declined dialog or a parse failure goes
 * straight to runProcessing.
 */
package ru.torteza.module.processing;

import i18n.LocalizedMessages;

import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.LogChannels;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.session.Pack;
import ru.torteza.app.session.Payment;
import ru.torteza.app.session.Session;
import ru.torteza.action.Action2;
import ru.torteza.gui.factory.AbstractComponentFactory;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.input.Environment;
import ru.torteza.parser.ParseException;

/**
 * Intent based processing module.
 */
public abstract class BaseProcessingModule implements SmsAgreeModule {
	protected final Logger log = LogChannels.payLogger;

	/**
	 * The context.
	 */
	protected AppContext context;
	CommonScreen screen;
	ProcessingScreenListener listener;
	/**
	 * -1 means no SMS screen is waiting; a positive value is set only while the SMS check screen
	 * is shown, and cancel uses it to tell whether processing still has to be resumed.
	 */
	int inactivityTimeout;
	/**
	 * The env.
	 */
	Environment env;

	/**
	 * Instantiates a new processing module.
	 * 
	 */
	public BaseProcessingModule(AppContext context) {
		this.context = context;
		inactivityTimeout = -1;
		listener = new ProcessingScreenListener();
		// If the shared screen cannot be obtained, screen stays null and open then skips the SMS
		// check entirely.
		try {
			screen = CommonScreenStore.getScreen("digital");
		} catch (Exception ex) {
			log.warn("BaseProcessingModule screen create exception -> " + ex.getMessage());
		}
	}

	@Override
	final public void open(Environment env) {
		log.info(LocalizedMessages.get("Module.processing", env.getLocale()));
		context.addModuleListener(this);
		// Reset on every open so a timeout left from an earlier run does not make cancel resume
		// processing.
		inactivityTimeout = -1;
		this.env = env;
		if (screen == null || !SmsCheckHelper.needsSmsCheck(env)) {
			runProcessing(this.env);
		} else {
			askSmsCheck();
		}
	}

	/**
	 * Run processing.
	 * 
	 * @param env
	 *            the env
	 */
	abstract protected void runProcessing(Environment env);

	@Override
	public int getType() {
		return 5;
	}

	@Override
	public int getInactivityTimeout() {
		return inactivityTimeout;
	}

	@Override
	public void cancel(Action2 intent) {
		PaymentHelper.cancelCardOperations();
		// Processing is resumed only when the SMS screen was left waiting; otherwise cancel just
		// stops card operations.
		if (inactivityTimeout > 0) {
			inactivityTimeout = -1;
			runProcessing(env);
		}
	}

	private void askSmsCheck() {
		UserCase defaultCase = UserCase.Cancel;
		log.info("Ask about sms check, default case: " + defaultCase);
		String msg = LocalizedMessages.get("Module.print.check.paperend", env.getLocale());
		AbstractComponentFactory factory = ComponentFactory.getInstance();
		final DialogScreen dialogScreen = factory.createDialog(DialogType.Question, msg, 20, DC.cases(24, env.getLocale()),
				defaultCase);
		dialogScreen.addListener(new DialogListener() {
			@Override
			public final void dialogClosed(UserCase uc) {
				log.info("User make choise " + uc);
				// Only an explicit Ok shows the SMS screen and returns early; Cancel, which is the
				// default, any other choice, or a ParseException while building the screen falls
				// through to runProcessing.
				if (UserCase.Ok.equals(uc)) {
					try {
						screen.setListener(listener);
						ScreenDescription smsCheck = SmsCheckHelper.createSmsCheckScreen(env);
						SmsCheckHelper.showScreen(screen, smsCheck, env, context);
						inactivityTimeout = 60;
						return;
					} catch (ParseException ex) {
						inactivityTimeout = -1;
						log.warn("BaseProcessingModule parse exception -> " + ex.getMessage());
					}
				}
				runProcessing(env);
			}
		});
		dialogScreen.show(context.getShell());
	}

	final class ProcessingScreenListener extends ScreenAdapter {

		@Override
		public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
			// On a next action, the phone entered under the service's success SMS phone key is
			// copied into the first payment's data under that same key, and blank or missing input
			// is ignored. Any action, next or not, then ends the wait and runs processing.
			boolean checked = ActionType.isNext(action);
			if (checked) {
				String ssp = env.getMenuItem().getService().getSuccessSmsPhone();
				InputElement ie = (InputElement) data.get(ssp);
				log.info(ie);
				if (ie != null && ie.getOriginalValue() != null && !ie.getOriginalValue().isEmpty()) {
					final Pack pack = Session.getInstance().getPack();
					Payment p = pack.getPayments().get(0);
					Map<String, Object> processParams = p.getData();
					processParams.put(ssp, ie);
				}
			}
			inactivityTimeout = -1;
			runProcessing(env);
		}

	}
}
