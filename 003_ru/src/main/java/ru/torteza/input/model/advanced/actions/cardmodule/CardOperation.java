/*
 * Card module operations, each tied to a text name.
 */
package ru.torteza.input.model.advanced.actions.cardmodule;

public enum CardOperation {
	OPERATION_BALANCE("balance"), 
	OPERATION_STATEMENT("statment");
	
	private final String name;
	
	CardOperation(String name) {
		this.name = name;
	}
	
	public final String getName() {
		return name;
	}
	
	/**
	 * Matches the text name exactly and case-sensitively; returns null for a null or unknown name.
	 */
	public static CardOperation getOperationByName(String name) {
		for (CardOperation oper : CardOperation.values()) {
			if (oper.getName().equals(name)) {
				return oper;
			}
		}
		return null;
	}
}
