/*
 * Configures an input field whose choices come from a DataStore, with a keyboard, the number of
 * characters typed before a search starts, a limit on list size, an ordering and whether free text
 * is allowed. Its init loads the data store against the exchange data. When the store reports that
 * its element list changed, init removes the value stored under this field's id, so a choice taken
 * from the old list is not kept. The data store must be set before init is called.
 */
package ru.torteza.input.model.field.autocomplete;

import com.fasterxml.jackson.annotation.JsonInclude;

import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.field.text.Keyboard;

/**
 * Поле с подсказками и автодополнением из хранилища данных.
 *
 */
public class AutoCompleteField extends IdentityField {

    public static final long serialVersionUID = 0L;

    /**
     * Хранилище данных из которого происходит получение вариантов для заполнения
     */
    private DataStore dataStore;

    /**
     * Клавиатура.
     */
    private Keyboard keyboard;

    /**
     * Минимальное количество символов, после ввода которых запускается поиск.
     */
    private int minChars;

    private AutoCompleteOrderType orderType;

    /**
     * Written to JSON only when true, its non-default value.
     */
    @JsonInclude(JsonInclude.Include.NON_DEFAULT)
    private boolean allowCustom;

    protected String exampleValue;


    /**
     * Максимальное количество элементов в списке
     */
    private int maxItems;

    private boolean optional;

    public AutoCompleteField() {
        // Fixes the field type at construction; every other setting starts at its Java default of
        // null, 0 or false.
        this.setType(FieldType.AutoComplete);
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public void setDataStore(DataStore dataStore) {
        this.dataStore = dataStore;
    }

    public int getMinChars() {
        return minChars;
    }

    public void setMinChars(int minChars) {
        this.minChars = minChars;
    }

    public Keyboard getKeyboard() {
        return keyboard;
    }

    public void setKeyboard(Keyboard keyboard) {
        this.keyboard = keyboard;
    }

    public boolean isOptional() {
        return optional;
    }

    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    public int getMaxItems() {
        return maxItems;
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public AutoCompleteOrderType getOrderType() {
        return orderType;
    }

    public void setOrderType(AutoCompleteOrderType orderType) {
        this.orderType = orderType;
    }

    public boolean isAllowCustom() {
        return allowCustom;
    }

    public void setAllowCustom(boolean allowCustom) {
        this.allowCustom = allowCustom;
    }

    public String getExampleValue() {
        return exampleValue;
    }

    public void setExampleValue(String exampleValue) {
        this.exampleValue = exampleValue;
    }

    @Override
    public void init(ExchangeData environment) throws InitException {
        // Throws NullPointerException if no data store has been set; an InitException from the
        // store propagates before the stored value is touched.
        dataStore.init(environment);
        if (dataStore.elementsIsChange()) {
            environment.getData().remove(id);
        }
    }

    /**
     * Leaves out orderType, maxItems and exampleValue, so two fields that differ only in those
     * print the same.
     */
    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("AutoCompleteField{");
        sb.append("dataStore=").append(dataStore);
        sb.append(", keyboard=").append(keyboard);
        sb.append(", minChars=").append(minChars);
        sb.append(", optional=").append(optional);
        sb.append(", allowCustom=").append(allowCustom);
        sb.append('}');
        return sb.toString();
    }
}
