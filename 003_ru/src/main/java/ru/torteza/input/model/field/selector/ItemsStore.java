/*
 * Defines the contract for sources of selector items: init prepares a store from the exchange data
 * and may fail with InitException, and getItems then supplies the items. Jackson chooses the
 * concrete class from the "@cls" property, so every name used in JSON, such as "is-date", must
 * match a subtype registered here.
 */
package ru.torteza.input.model.field.selector;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.io.Serializable;
import java.util.List;

import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.field.InitException;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "@cls")
@JsonSubTypes({
	@JsonSubTypes.Type(value = StaticStore.class, name = "is-static"),
	@JsonSubTypes.Type(value = ExtendedStaticStore.class, name = "is-extended-static"),
	@JsonSubTypes.Type(value = DateStore.class, name = "is-date"),
	@JsonSubTypes.Type(value = DataStore.class, name = "is-data"),
	@JsonSubTypes.Type(value = CurrencyStaticStore.class, name = "is-currency")
})
@JsonInclude(JsonInclude.Include.NON_NULL)
public interface ItemsStore extends Serializable {
	void init(ExchangeData environment)
		throws InitException;

	List<SelectorItem> getItems();
}
