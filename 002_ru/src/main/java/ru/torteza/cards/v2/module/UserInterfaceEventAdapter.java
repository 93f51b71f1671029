/*
 * Gives UserInterfaceEventListener empty bodies for every method, so a subclass overrides only the
 * callbacks it handles.
 */
package ru.torteza.cards.v2.module;

import java.util.Map;

import ru.torteza.cards.v2.connector.model.AccountInfo;
import ru.torteza.cards.v2.connector.model.OperationBalanceResult;

public class UserInterfaceEventAdapter implements UserInterfaceEventListener {

	/**
	 * None of these bodies runs the after Runnable or calls the passed listener, so a subclass
	 * must call them itself wherever a caller waits for them.
	 */
	@Override
	public void onEvent(UserInterfaceEvent event, Runnable after) { }

	@Override
	public void onSelectItem(String title, Map<String, Object> list, SelectItemListener listener) { } 

	@Override
	public void onPinEdit(String mask) { }

	@Override
	public void onInputForm(String form, Map<String, String> data, InputFormListener listener) { }

	@Override
	public void onCashRequire(boolean iinCard, AccountInfo acc, CashRequireListener listener) { } 

	@Override
	public void onBalance(OperationBalanceResult balance, CardInfo ci, Runnable after) { } 

	@Override
	public void onDialog(String dialog, String message, Map<String, Object> buttons, DialogListener listener) { }

}
