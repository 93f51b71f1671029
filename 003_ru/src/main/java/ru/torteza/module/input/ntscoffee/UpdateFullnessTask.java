/*
 * Background task that writes a new fullness level for one coffee machine container and reports
 * failures to the operator. execute first checks that the machine is ready, using the same mode 0,
 * mode -1 and status 1001 test as CoffeeStatusTask. It then sends fullness plus current fullness
 * to updateFullness. onComplete logs a ready StatusCM and passes any other result to
 * showErrorDialog. That method reports the problem and, when the dialog closes, queues a
 * FullnessTask on this task's own CoffeeWaitContext.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;

import i18n.LocalizedMessages;

import org.apache.log4j.Logger;

import ru.torteza.app.ProblemNotifier;
import ru.torteza.app.context.AppContext;
import ru.torteza.app.task.Task2;
import ru.torteza.gui.factory.ComponentFactory;
import ru.torteza.gui.screen.popup.dialog.DC;
import ru.torteza.gui.screen.popup.dialog.DialogListener;
import ru.torteza.gui.screen.popup.dialog.DialogScreen;
import ru.torteza.gui.screen.popup.dialog.DialogType;
import ru.torteza.gui.screen.popup.dialog.UserCase;
import ru.torteza.module.Restorable;
import ru.torteza.module.input.Environment;
import ru.torteza.system.util.ErrorMessages;

/*
 * Task for update fullness on coffemat.
 */
public final class UpdateFullnessTask implements Task2{
	
	
	private Restorable parent;
	private AppContext context;
	private Environment environment;
	private Logger logger;
	
	private int container;
	/**
	 * Already scaled by the caller; the machine receives this value plus currFullness.
	 */
	private double fullness;
	
	private double currFullness;
	
	private CoffeeWaitContext taskExecutor;
	
	public UpdateFullnessTask(Restorable parent, AppContext context, Environment environment, int container, double fullness, double currFullness) {
		this.parent = parent;
		this.context = context;
		this.logger = Logger.getLogger("pay");
		this.container = container;
		this.fullness = fullness;
		this.currFullness = currFullness;
		this.environment = environment;
		this.taskExecutor = new CoffeeWaitContext(context);
	}
	
	@Override
	public final String getTitle() {
	        return  LocalizedMessages.get("Module.input.coffee.request.wait", environment.getLocale()); 
	}

	@Override
	public final Object execute() {
		logger.info("Start coffemat status task");
		Object result = null;
		try {
			// A null status makes the next line throw, and that exception becomes the result like
			// any other failure.
			StatusCM status = CoffeeMachine.getDefaultInstance().getStatus();
			result = status;
			// modes 0 and -1 and status 1001 mean the machine is not ready
			if(status.getMode() != 0 && status.getMode() != -1 && status.getStatus() != 1001) {
				logger.info("Update fullness CONT=" + container + " FULL=" + fullness + " CURR-FULL=" + currFullness);
				CoffeeMachine.getDefaultInstance().updateFullness(container, fullness + currFullness);
				// The result changes from the status to this message only after updateFullness
				// returns without throwing.
				result = LocalizedMessages.get("Module.input.coffee.message.update-fullness.success", environment.getLocale());
			}
		} catch (Exception e) {
			logger.error(e, e);
			result = e; 
		}
		return result;
	}

	@Override
	public final void onComplete(Object object)  
	{ 
		logger.info("Recived answer: " + object  );
		if(object!=null && object instanceof StatusCM) {
			StatusCM status = (StatusCM) object;
			if(status.getMode() != 0 && status.getMode() != -1 && status.getStatus() != 1001) {
				logger.info("Status ok "  );
			} else {
				logger.info("Status error "  );
				this.showErrorDialog(object);
			}
		} else {
			this.showErrorDialog(object);
		}
	}
	
	private void showErrorDialog(Object object) {
		// The same result object goes to ErrorMessages twice: once in English for the problem
		// report, and once in the screen locale for the dialog.
		ProblemNotifier.notifyProblemOnce(ErrorMessages.toEnglishMessage(object)); 
		logger.info("Show  error screen");				
		DialogScreen dialogScreen = ComponentFactory.getInstance().createDialog(
				DialogType.Custom,
				ErrorMessages.toMessage(environment.getLocale(), object),
				10, DC.cases(1), UserCase.Ok
		);
		dialogScreen.addListener(new DialogListener() {
			@Override
			public final void dialogClosed(UserCase userCase) {
				// Closing the dialog in any way starts a FullnessTask with the same parent,
				// context and environment.
				taskExecutor.getChequeContext().execute(new FullnessTask(parent, context, environment));
			}					
		});
		context.showDialog(dialogScreen);
	}
	 
}
