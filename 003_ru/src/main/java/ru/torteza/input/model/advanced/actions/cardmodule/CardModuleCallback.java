/*
 * Outcome of a card module task: onSuccess carries a result, and onError carries nothing.
 */
package ru.torteza.input.model.advanced.actions.cardmodule;

public interface CardModuleCallback {
	void onSuccess(CardModuleResult2 result);
	void onError();
}
