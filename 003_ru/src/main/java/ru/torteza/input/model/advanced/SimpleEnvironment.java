/*
 * Environment that does nothing: every void method has an empty body and every accessor returns
 * null, including the connector, hardware, commission calculator, value, offer, point-parameter
 * and operator lookups. Code handed this instance must cope with null from each getter. Callbacks
 * given to getCardTrack and executeCardModuleTask are never invoked, because both bodies are
 * empty.
 */
package ru.torteza.input.model.advanced;

import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.cardmodule.CardModuleCallback;
import ru.torteza.input.model.advanced.actions.cardmodule.CardOperation;
import ru.torteza.input.model.advanced.actions.dialog.DialogAction;
import ru.torteza.input.model.advanced.actions.request.Connector;
import ru.torteza.input.model.advanced.actions.request.MessageCallback;

public class SimpleEnvironment implements Environment{
	
	private static final long serialVersionUID = 1L;
	
    @Override
    public void showScreen(String nextScreen, Map<String, Object> data) {
        
    }

    @Override
    public void showDialog(DialogAction dialog) {
        
    }

    @Override
    public void showError(Exception ex) {
        
    }

    @Override
    public void execute(AsyncTask task) {
        
    }


    @Override
    public void openService(short serviceId, Map<String, Object> params) {

    }

    @Override
    public Connector getConnector() {
        return null;
    }

    @Override
    public HardwareApi getHardwareApi() {
        return null;
    }

    @Override
    public InputElement getValue(String code) {
        
        // Returns null for every code, so no input value is ever found through this environment.
        return null;
    }

    @Override
    public String getOffer(String fileName) {
        return null;
    }

    @Override
    public Map<String, String> getPointParams() {
        return null;
    }

    @Override
    public Short getOperator(String number) {
        return null;
    }

    @Override
    public void handleError(Exception ex) {
    	
    }
    
	@Override
	public CommissionCalculator getCommissionCalculator() {
		return null;
	}
	
	@Override
    public void openUrl(String url, OpenUrlTarget target, MethodType method,
            String encoding, Map<String, String> params) {
        
    }
	
	/**
	 * Unlike MobileEnvironment, the card, sound and card-module methods here do not throw; they
	 * return without doing anything.
	 */
	@Override
    public void getCardTrack(int track, MessageCallback cardRequestListener) {
        
    }
	
	@Override
    public void play(String file) {
        
    }
	
	@Override
	public void executeCardModuleTask(CardOperation operation, boolean isRejectCard, CardModuleCallback cardRequestListener) {
	    
	}
}
