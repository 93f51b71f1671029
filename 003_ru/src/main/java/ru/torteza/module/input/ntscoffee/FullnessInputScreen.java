/*
 * Drives the operator step that enters a new fullness value for one coffee machine container.
 * onAction saves the form data and the cancel callback, then on a next action shows a confirmation
 * dialog. FullnessConfirmListener runs when that dialog closes: it reads the saved fields and
 * queues an UpdateFullnessTask on a CoffeeWaitContext. A previous or exit action hands control
 * back to the parent screen, and any other action runs the cancel callback.
 */
package ru.torteza.module.input.ntscoffee;

import i18n.LocalizedMessages;

import java.util.Locale;
import java.util.Map;

import ru.torteza.app.context.AppContext;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.gui2.screen.ActionType;
import ru.torteza.gui2.screen.ScreenAdapter;
import ru.torteza.input.model.InputElement;
import ru.torteza.module.PaymentHelper;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.Environment;

/**
 * User input screen for update fullness in every container (initialization)
 *
 */
public final class FullnessInputScreen extends ScreenAdapter {
	
	private Restorable parent;
	private Map<String, Object> data;
	private AppContext context;
	private Environment environment;
	private Runnable cancelListener;
	private CoffeeWaitContext taskExecutor;
	
	public FullnessInputScreen(Restorable parent, AppContext context, Environment environment) {
		this.parent = parent;
		this.context = context;
		this.environment = environment;
		this.taskExecutor = new CoffeeWaitContext(context);
	}

	@Override
	public final void onAction(String action, Map<String, Object> data, Runnable cancelListener) {
		// Kept in fields because the dialog listener reads them later, after this method has
		// returned.
		this.cancelListener = cancelListener;
		this.data = data;
		if(ActionType.isNext(action)) {					
			DialogScreen dialog = ComponentFactory.getInstance().createDialog(DialogType.Custom,
                    LocalizedMessages.get("Module.input.coffee.message.update-fullness.mode", environment.getLocale()), 10, DC.cases(28), UserCase.Ok);
			dialog.addListener(new FullnessConfirmListener());
			context.showDialog(dialog);
		} else if(ActionType.isPrev(action) || ActionType.isExit(action)) {
            parent.restore();            
         } else {
        	 PaymentHelper.runIfPresent(cancelListener);
         }		
	}

	@Override
	public final void onRedirect(int serviceId) {
	}

	final class FullnessConfirmListener implements DialogListener {
		
		private FullnessInputScreen screen;
		
		private FullnessConfirmListener() {
			this.screen = FullnessInputScreen.this;
		}
		
		@Override
        public final void dialogClosed(UserCase userCase) {        	
        	try {
			 	InputElement iContainer = (InputElement) screen.data.get("container");
			 	InputElement iFullness = (InputElement) screen.data.get("fullness");
			 	
			 	InputElement iCurrFullness = (InputElement) screen.data.get("curr-fullness");
			 	InputElement iNorma = (InputElement) screen.data.get("curr-range");
			 	
			 	double currentFullness = Double.parseDouble(iCurrFullness.getValue());
			 	
			 	// Closing with Cancel drops the current fullness, so only the newly entered amount
			 	// is sent.
			 	if(userCase == UserCase.Cancel) {			 		
			 		currentFullness = 0;
			 	}
			 	
			 	// The container field is 1-based, so 1 is subtracted, and the entered fullness is
			 	// scaled by the range field. Example: container 2, fullness 0.5, range 1000 and
			 	// current 300 give index 1, fullness 500.0 and current 300.0.
			 	screen.taskExecutor.getChequeContext().execute(new UpdateFullnessTask(screen.parent, screen.context, screen.environment, Integer.parseInt(iContainer.getValue()) - 1, Double.parseDouble(iFullness.getValue()) * Integer.parseInt(iNorma.getValue()), currentFullness));		 	
        	} catch (Exception e) {
        		e.printStackTrace();
        		PaymentHelper.runIfPresent(screen.cancelListener);
        	}
        }      
    }

	@Override
	public final void onLocale(Locale locale) {
	}
}
