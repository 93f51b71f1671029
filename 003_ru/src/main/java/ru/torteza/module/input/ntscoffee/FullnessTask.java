/*
 * Background task that reads the container fill levels and shows them on an input screen.
 * execute() returns the machine status when the state is unusable, and otherwise returns the
 * fullness map. Unlike the drink loading, it does not switch the machine mode first. onComplete
 * treats only a Map as success and shows the "letter" screen with a FullnessInputScreen listener;
 * any other result, including a returned exception, becomes an error dialog. The environment's
 * locale is used for the title and the error text.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;

import i18n.LocalizedMessages;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.task.Task2;
import ru.torteza.application.KeyboardFocusContentScreen;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.CommonScreen;
import ru.torteza.gui2.screen.CommonScreenStore;
import ru.torteza.gui2.screen.ScreenHelper;
import ru.torteza.input.model.screen.description.ScreenDescription;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.Environment;
import ru.torteza.module.input.InputScreenHelper;
import ru.torteza.system.util.ErrorMessages;

public final class FullnessTask implements Task2 {

	private Restorable parent;
	private AppContext context;
	private Logger log;
	private Locale locale;
	private Environment environment;

	public FullnessTask(Restorable parent, AppContext context, Environment env) {
		this.parent = parent;
		this.context = context;
		this.environment = env;
		// Taken once at construction; used for the wait title and the error dialog text.
		this.locale = env.getLocale();
		this.log = Logger.getLogger("pay");
	}

	@Override
	public final String getTitle() {
		return LocalizedMessages.get("Module.input.coffee.request.wait", locale);
	}

	@Override
	public final Object execute() {
		log.info("Start coffemat status task");
		try {
			StatusCM status = CoffeeMachine.getDefaultInstance().getStatus();
			// These are the same unusable states as in the drink loading and status check; the
			// StatusCM is returned so onComplete reports it.
			if (status.getMode() == 0 || status.getMode() == -1 || status.getStatus() == 1001) {
				return status;
			}
			// Fullness is read in whatever mode the machine is in.
			return CoffeeMachine.getDefaultInstance().getFullnessContainers();
		} catch (Exception ex) {
			log.error(ex, ex);
			return ex;
		}
	}

	@Override
	public final void onComplete(Object object) {
		log.info("Recived answer: " + object);
		if (!(object instanceof Map)) {
			if (object instanceof StatusCM) {
				log.info("Status error ");
			}
			showError(object);
		} else {
			// If building or initialising the screen throws, the error dialog is shown, but the
			// screen is still shown with its listener.
			CommonScreen cs = CommonScreenStore.getScreen("letter");
			try {
				ScreenDescription sd = CoffeeUtils.buildFullnessScreen((Map) object, environment.getLocale());
				cs.init(ScreenHelper.processBack(sd, true, true), InputScreenHelper.createScreenInit(environment, new HashMap()));
			} catch (Exception ex) {
				showError(ex.getMessage());
			}
			cs.setListener(new FullnessInputScreen(parent, context, environment));
			context.showScreen(new KeyboardFocusContentScreen(cs));
		}
	}

	private void showError(Object object) {
		// notifyProblemOnce gets the English text, while the dialog uses the environment locale.
		ProblemNotifier.notifyProblemOnce(ErrorMessages.toEnglishMessage(object));
		log.info("Show  error screen");
		DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
				ErrorMessages.toMessage(locale, object), 10, DC.cases(1), UserCase.Ok);
		context.showDialog(dialog);
	}

}
