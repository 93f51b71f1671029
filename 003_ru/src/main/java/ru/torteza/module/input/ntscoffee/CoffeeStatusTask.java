/*
 * Reads the coffee machine status, optionally switching the machine into a requested mode first,
 * and reports the outcome to a CoffeeTaskListener as done or failed. execute makes the machine
 * calls and folds every outcome into one object: a StatusCM, a localized error string, or the
 * caught exception. onComplete classifies that kind of object. Only a StatusCM whose mode is
 * neither 0 nor -1 and whose status is not 1001 counts as done; anything else, including null,
 * goes to onFailed.
 */
package ru.torteza.module.input.ntscoffee;

import coffee.machine.api.CoffeeMachine;
import coffee.machine.model.StatusCM;
import coffee.machine.model.StatusChangeMode;
import coffee.machine.model.code.CMM;

import i18n.LocalizedMessages;

import java.util.Locale;

import org.apache.log4j.Logger;

import ru.torteza.app.task.Task2;

public class CoffeeStatusTask implements Task2{
	
	private CoffeeTaskListener listener;
	private String msg;
	private Logger logger;
	/**
	 * Mode to switch to; null means the status is only read.
	 */
	private Integer switchMode;
	private Locale locale;
	
	public CoffeeStatusTask(CoffeeTaskListener al, String m, Integer mode, Locale locale){
        this.listener = al;
        this.msg = m;
        this.switchMode = mode;
        this.locale = locale;
        this.logger = Logger.getLogger("pay"); 
    }
	
	 @Override
	 public final String getTitle()
	 {
	        return msg;
	 }

	 @Override
	 public Object execute() {
		 logger.info("Start coffemat status task");
		 Object result = null;
		 try {
			 StatusCM status = CoffeeMachine.getDefaultInstance().getStatus();
			 result = status;
			 // Switching is skipped when the status is null or the machine is already in the
			 // requested mode; the result then stays the first status read.
			 if(switchMode != null && status != null && status.getMode() != switchMode) {
				 logger.info("Set mode " + CMM.getString(switchMode));
				 StatusChangeMode sm = CoffeeMachine.getDefaultInstance().setMode(switchMode);
				 // Success needs both the success flag and a matching reported mode; the status is
				 // then read again so the result shows the new mode.
				 if(sm.isSuccess() && sm.getMode() == switchMode) {
					 result = CoffeeMachine.getDefaultInstance().getStatus();
				 } else {
					 result = LocalizedMessages.get("Module.input.coffee.message.error.mode", locale);
				 }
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
	    	// modes 0 and -1 and status 1001 mean the machine is not ready
	    	if(status.getMode() != 0 && status.getMode() != -1 && status.getStatus() != 1001) {
	    		logger.info("Status ok "  );
	    		listener.onDone();
	    	} else {
	    		logger.info("Status error "  );
	    		listener.onFailed(status);
	    	}
	    } else {
	    	listener.onFailed(object);
	    }
	}
	 
}
