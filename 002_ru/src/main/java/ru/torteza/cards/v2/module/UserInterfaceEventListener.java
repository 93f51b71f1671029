/*
 * Callbacks through which the card module asks a user interface to show events, selection lists,
 * PIN input, forms, cash entry, balances and dialogs. Every method returns void, so any answer has
 * to come back through the passed listener object or Runnable.
 */
package ru.torteza.cards.v2.module;

import java.util.Map;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;

public interface UserInterfaceEventListener {
	public void onEvent(UserInterfaceEvent event, Runnable after);
	public void onSelectItem(String title, Map<String, Object> list, SelectItemListener listener);
	public void onPinEdit(String mask);
	public void onInputForm(String form, Map<String, String> data, InputFormListener listener);
	public void onCashRequire(boolean iinCard, AccountInfo acc, CashRequireListener listener);
	public void onBalance(OperationBalanceResult balance, CardInfo ci, Runnable after);
	public void onDialog(String dialog, String message, Map<String, Object> buttons, DialogListener listener);
}
