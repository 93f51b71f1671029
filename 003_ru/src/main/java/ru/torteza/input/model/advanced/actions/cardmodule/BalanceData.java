/*
 * Wraps a card balance string as card data: a one-entry map holding an InputElement under the
 * "balance" key, built with that key as both of its first two arguments.
 */
package ru.torteza.input.model.advanced.actions.cardmodule;

import java.util.Collections;
import java.util.Map;

import ru.torteza.input.model.InputElement;

public final class BalanceData implements CardData2 {
	private final String balance;
	private static String balanceKey = "balance";
	
	public BalanceData(String balance) {
		this.balance = balance;
	}
	
	@Override
	public final Map<String, Object> getData() {
		return Collections.<String, Object>singletonMap(balanceKey, new InputElement(balanceKey, balanceKey, balance));
	}
}
