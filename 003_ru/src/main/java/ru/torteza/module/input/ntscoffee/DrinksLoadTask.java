/*
 * Background task that fetches the drink list from the coffee machine and shows the selection
 * screen. execute() returns the machine status when the state is unusable, puts the machine into
 * mode 4 when it is not there already, and otherwise returns the drinks map. Failures come back as
 * a returned exception or message. onComplete treats only a Map as success and shows the "letter"
 * screen with a DrinkSelectionScreen listener; any other result becomes an error dialog.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;
import coffee.machine.model.StatusChangeMode;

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

public final class DrinksLoadTask implements Task2 {

	private Restorable parent;
	private AppContext context;
	private Logger log;
	private Locale locale;
	private Environment environment;
	private String userName;
	private String userLogin;

	public DrinksLoadTask(Restorable parent, AppContext context, Environment env, String userName, String userLogin) {
		this.parent = parent;
		this.context = context;
		this.environment = env;
		this.userName = userName;
		this.userLogin = userLogin;
		this.log = Logger.getLogger("pay");
	}

	@Override
	public final String getTitle() {
		return LocalizedMessages.get("Module.input.coffee.request.wait", null);
	}

	@Override
	public final Object execute() {
		log.info("Start coffemat status task");
		try {
			StatusCM status = CoffeeMachine.getDefaultInstance().getStatus();
			// Mode 0, mode -1 or status 1001 are returned as the StatusCM itself; onComplete then
			// shows it as an error because it is not a Map.
			if (status.getMode() == 0 || status.getMode() == -1 || status.getStatus() == 1001) {
				return status;
			}
			// Drinks are read only in mode 4; setMode is skipped when the machine already reports
			// that mode.
			if (status.getMode() != 4) {
				log.info("Set master mode");
				StatusChangeMode sm = CoffeeMachine.getDefaultInstance().setMode(4);
				// The switch counts as failed if either check fails, so a successful reply that
				// reports mode 3 still returns the localized error string.
				if (!sm.isSuccess() || sm.getMode() != 4) {
					return LocalizedMessages.get("Module.input.coffee.message.error.master-mode", null);
				}
			}
			return CoffeeMachine.getDefaultInstance().getDrinks();
		} catch (Exception ex) {
			log.error(ex, ex);
			// The exception is returned, not thrown, so onComplete can show it in the error
			// dialog.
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
			// listener is still set and the screen is still shown below.
			CommonScreen cs = CommonScreenStore.getScreen("letter");
			try {
                ScreenDescription sd = CoffeeUtils.buildDrinkScreen((Map) object, environment.getLocale());
				// The screen init is built from the environment with an empty map.
				cs.init(ScreenHelper.processBack(sd, true, true), InputScreenHelper.createScreenInit(environment, new HashMap()));
			} catch (Exception ex) {
				showError(ex.getMessage());
			}
			cs.setListener(new DrinkSelectionScreen(parent, context, environment.getLocale(), userName, userLogin));
			context.showScreen(new KeyboardFocusContentScreen(cs));
		}
	}

	/**
	 * The English text goes to the problem notifier, while the dialog text is built with a null
	 * locale.
	 */
	private void showError(Object object) {
		ProblemNotifier.notifyProblemOnce(ErrorMessages.toEnglishMessage(object));
		log.info("Show  error screen");
		DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
				ErrorMessages.toMessage(null, object), 10, DC.cases(1), UserCase.Ok);
		context.showDialog(dialog);
	}

}
