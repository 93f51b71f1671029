/*
 * Holds a fixed list of selector items supplied at construction from the JSON "items" property and
 * returns that same list from getItems. init is empty, so the store ignores the exchange data and
 * needs no preparation before use.
 */
package ru.torteza.input.model.field.selector;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import ru.torteza.input.model.ExchangeData;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StaticStore implements ItemsStore {

	static final long serialVersionUID = 0L;

	private final List<SelectorItem> items;

	@JsonCreator
	public StaticStore(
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
