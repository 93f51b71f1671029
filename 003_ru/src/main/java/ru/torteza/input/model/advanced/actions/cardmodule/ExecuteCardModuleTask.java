/*
 * Script action that asks the environment to run one card module operation and reacts to the
 * outcome through an inner callback. On success the callback runs the map's "success" action in a
 * child context filled with the card data plus masked-pan, hash-pan and card-expiry values. On
 * error it runs the "error" action, and if the wanted action is absent the script is cancelled. A
 * map must be given through setActionMap, or the callback does nothing.
 */
package ru.torteza.input.model.advanced.actions.cardmodule;

import java.util.Map;

import ru.torteza.input.model.InputElement;
import ru.torteza.input.model.advanced.actions.Action;
import ru.torteza.input.model.advanced.actions.ActionContext;
import ru.torteza.input.model.advanced.actions.ActionElement;
import ru.torteza.input.model.advanced.actions.ActionMap;
import ru.torteza.input.model.advanced.actions.ExecuteException;

public class ExecuteCardModuleTask implements ActionElement {
	private final CardOperation operation;
	private final boolean ejectCard;
	private ActionMap actionMap;
	
	public ExecuteCardModuleTask(CardOperation operation, boolean ejectCard) {
		this.operation = operation;
		this.ejectCard = ejectCard;
	}
	
	public void setActionMap(ActionMap actionMap) {
		this.actionMap = actionMap;
	}
	
	@Override
	public String toString() {
		return "ExecuteCardModuleTask{" +
				"operation=" + operation +
				'}';
	}
	
	@Override
	public void execute(ActionContext context) throws ExecuteException {
		context.getEnvironment().executeCardModuleTask(operation, ejectCard, new TrackReadCallback(context));
	}
	
	/**
	 * Non-static inner class, so it reads the outer actionMap when the outcome arrives, not when
	 * execute ran.
	 */
	final class TrackReadCallback implements CardModuleCallback {
		private final ActionContext context;
		private static final String maskedPanKey = "masked-pan";
		private static final String hashPanKey = "hash-pan";
		private static final String cardExpiryKey = "card-expiry";
		
		public TrackReadCallback(ActionContext context) {
			this.context = context;
		}
		
		@Override
		public final void onSuccess(CardModuleResult2 result) {
			// With no map set, the outcome is ignored: no sequence runs and the script is not
			// cancelled.
			if (actionMap == null) return;
			Action act;
			if ((act = actionMap.getActionByType("success")) != null) {
				ActionContext local = new ActionContext("Card Track Read:", context, act.getSequence());
				// Only InputElement values are copied; other value types in the data map are
				// skipped.
				for (Map.Entry<String, Object> entry : result.getResult().getData().entrySet()) {
					Object value;
					if ((value = entry.getValue()) instanceof InputElement) {
						InputElement ie = (InputElement) value;
						local.put(entry.getKey(), ie);
					}
				}
				// The card values are put after the operation data entries.
				local.put(maskedPanKey, new InputElement(maskedPanKey, maskedPanKey, result.getMaskedPan()));
				local.put(hashPanKey, new InputElement(hashPanKey, hashPanKey, result.getHashPan()));
				local.put(cardExpiryKey, new InputElement(cardExpiryKey, cardExpiryKey, result.formatExpiration()));
				local.execute();
			} else {
				context.cancelScript();
			}
		}
		
		@Override
		public final void onError() {
			if (actionMap == null) return;
			Action act;
			if ((act = actionMap.getActionByType("error")) != null) {
				ActionContext local = new ActionContext("Card Track Read:", context, act.getSequence());
				local.execute();
			} else {
				context.cancelScript();
			}
		}
	}
}
