/*
 * Handles the outcome of the snack dispense task for SnackDispenseModule. On success it resumes
 * the module's inherited processing. Any other result is shown as a localized error dialog, and
 * closing that dialog passes the same result to the module's error handling.
 */
package ru.torteza.module.input.snack;

import i18n.LocalizedMessages;

import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.input.Environment;

import snack.machine.model.Answer.ResNumCntAnswer;

final class DispenseCallback implements ResultListener {
	final SnackDispenseModule outer;
	final Environment environment;

	DispenseCallback(SnackDispenseModule outer, Environment environment) {
		this.outer = outer;
		this.environment = environment;
	}

	@Override
	public void onSuccess() {
		outer.continueProcessing(environment);
	}

	@Override
	public void onResult(Object object) {
		// The generic error stays unless the result is a ResNumCntAnswer array. In that case the
		// key is built from the second answer's result code, with the general dispense error as
		// the fallback text.
		String msg = LocalizedMessages.get("Module.processing.snack.error", outer.locale);
		if(object instanceof ResNumCntAnswer[]) {
			ResNumCntAnswer[] answers = (ResNumCntAnswer[]) object;
			msg = LocalizedMessages.get("Module.processing.snack.dispense.error." + answers[1].getResult(), outer.locale, 
					LocalizedMessages.get("Module.processing.snack.dispense.error", outer.locale));
		}
		DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Error, msg, 10, DC.cases(8),
				UserCase.Ok);
		dialog.addListener(new DispenseDialogListener(this, object));
		outer.getContext().showDialog(dialog);
	}

}
