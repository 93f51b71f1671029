/*
 * Partial Environment: subclasses still supply screen, dialog, error, task, service, connector,
 * value, offer, point-parameter, operator, error-handling and URL methods. The hardware and
 * commission lookups here yield null, and the card-track, sound and card-module calls throw
 * UnsupportedOperationException.
 */
package ru.torteza.input.model.advanced;

import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleCallback;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.input.model.advanced.actions.request.MessageCallback;

public abstract class MobileEnvironment implements Environment {
	
	private static final long serialVersionUID = 1L;
	
	@Override
    public HardwareApi getHardwareApi() {
        return null;
    }
	
	@Override
	public CommissionCalculator getCommissionCalculator() {
	    return null;
	}
	
	/**
	 * The exception is thrown before anything else happens, so the callback passed in is never
	 * invoked.
	 */
	@Override
    public void getCardTrack(int track, MessageCallback cardRequestListener) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
	
	@Override
    public void play(String file) {
        throw new UnsupportedOperationException("Not supported yet.");
    }
	
	@Override
	public void executeCardModuleTask(CardOperation operation, boolean isRejectCard, CardModuleCallback cardRequestListener) {
	    throw new UnsupportedOperationException("Not supported yet.");
	}
}
