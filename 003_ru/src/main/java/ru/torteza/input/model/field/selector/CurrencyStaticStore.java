/*
 * Holds a fixed list of selector items given at construction from the JSON "items" property and
 * returns that same list unchanged. init is empty, so the items never depend on the exchange data.
 */
package ru.torteza.input.model.field.selector;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import ru.torteza.input.model.ExchangeData;

@SuppressWarnings("UnusedDeclaration")
public class CurrencyStaticStore implements ItemsStore {

	static final long serialVersionUID = 0L;

	private final List<SelectorItem> items;

	@JsonCreator
	public CurrencyStaticStore(
		@JsonProperty("items") List<SelectorItem> items
	) {
		this.items = items;
	}

	@Override
	public List<SelectorItem> getItems() {
		return items;
		}

	@Override
	public String toString() {
		return "StaticStore{" +
			"items=" + items +
			'}';
	}

	@Override
	public void init(ExchangeData environment) {

	}
}
