/*
 * A selector input field that delegates its items to a pluggable ItemsStore and records the
 * selected index as a nullable Integer. init passes the exchange data on to the store, and
 * getItems reads directly from it. A store must therefore be set before either call.
 */
package ru.torteza.input.model.field.selector;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SelectorField extends IdentityField {

	public static final long serialVersionUID = 0L;

	private ItemsStore store;
	private Integer selectedIndex;

	public SelectorField() {
		setType(FieldType.Selector);
	}

	/**
	 * Excluded from JSON, so items reach the output only through the serialized store.
	 */
	@JsonIgnore
	public List<SelectorItem> getItems() {
		return store.getItems();
	}

	public ItemsStore getStore() {
		return store;
	}

	public void setStore(ItemsStore store) {
		this.store = store;
	}

	public void setSelectedIndex(Integer selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	public Integer getSelectedIndex() {
		return selectedIndex;
	}

	@Override
	public void init(ExchangeData environment)
		throws InitException {
		store.init(environment);
	}

	@Override
	public String toString() {
		return "SelectorField{" +
			"store=" + store +
			", selectedIndex=" + selectedIndex +
			'}';
	}
}
