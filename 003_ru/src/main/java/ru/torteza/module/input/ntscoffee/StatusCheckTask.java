/*
 * Checks whether the coffee machine is in a usable state and, if so, prints its container levels.
 * When the mode is not 0 or -1 and the status is not 1001, execute() queues a "coffee-fullness"
 * print job listing each named ingredient and its level, then returns the status. onComplete ends
 * quietly for a usable status and shows an error dialog for anything else, including a returned
 * exception. The logger is supplied by the caller.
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
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.hardware.device.print.CustomData;
import ru.torteza.system.util.ErrorMessages;

public final class StatusCheckTask implements Task2 {

	private AppContext context;
	private Logger log;
	private Locale locale;

	public StatusCheckTask(AppContext context, Logger log) {
		this.context = context;
		this.log = log;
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
			// Usable means the mode is neither 0 nor -1 and the status is not 1001; onComplete
			// repeats this same test.
			if (status.getMode() != 0 && status.getMode() != -1 && status.getStatus() != 1001) {
				Map<Integer, Double> fullness = CoffeeMachine.getDefaultInstance().getFullnessContainers();
				HashMap<String, Object> params = new HashMap<>();
				int i = 0;
				for (Integer idx: fullness.keySet()) {
					// Containers without ingredient parts are skipped and do not use up an index.
					// For example, containers 0, 1 and 3 with parts, and 2 without, fill ing.0,
					// ing.1 and ing.2.
					String[] parts = CoffeeUtils.getIngredientParts(idx.shortValue());
					if (parts != null) {
						params.put("ing." + i + ".name", parts[0]);
						params.put("ing." + i + ".value", fullness.get(idx));
						i++;
					}
				}
				// "count" is the last index used, not the number of entries: three entries give 2,
				// and none gives -1.
				params.put("count", i - 1);
				CustomData customData = new CustomData();
				customData.setCustomData(params);
				customData.setTemplate("coffee-fullness");
				// The print job is only queued here; a failure before this point returns the
				// exception, and no job is queued.
				context.getPrinterQueue().enqueueCustomData(customData);
			}
			return status;
		} catch (Exception ex) {
			log.error(ex, ex);
			return ex;
		}
	}

	@Override
	public final void onComplete(Object object) {
		log.info("Recived answer: " + object);
		if (object != null && object instanceof StatusCM) {
			StatusCM statusCM = (StatusCM) object;
			// A usable status returns with no dialog; an unusable one is logged and shown.
			if (statusCM.getMode() != 0 && statusCM.getMode() != -1 && statusCM.getStatus() != 1001) {
				log.info("Status ok ");
				return;
			} else {
				log.info("Status error ");
				showErrorDialog(object);
			}
		} else {
			showErrorDialog(object);
		}
	}

	private void showErrorDialog(Object object) {
		// notifyProblem is called on every failed check, and the dialog text is built with a null
		// locale.
		ProblemNotifier.notifyProblem(ErrorMessages.toEnglishMessage(object));
		log.info("Show  error screen");
		DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
				ErrorMessages.toMessage(null, object), 10, DC.cases(1), UserCase.Ok);
		context.showDialog(dialog);
	}

}
