/*
 * Multi-list selector field. Its hierarchical items and a list of id strings are fixed when it is
 * constructed. It takes nothing from the exchange data during init, and its getters return the
 * internal lists themselves.
 */
package ru.torteza.input.model.field.selector.dependent;

import java.util.ArrayList;
import java.util.List;

import ru.torteza.input.model.ExchangeData;
import ru.torteza.input.model.field.FieldType;
import ru.torteza.input.model.field.IdentityField;
import ru.torteza.input.model.field.selector.SelectorItem;

/**
 * Класс поля ввода с типом <code>Dependent Selector</code>. Это поле мультисписка.
 *
 * @see ru.torteza.input.model.field.selector.dependent.HierarchySelectorItem
 */
public class DependentSelectorField extends IdentityField {

    public static final long serialVersionUID = 0;

    private final List<HierarchySelectorItem> items;
    private final List<String> ids;

    public DependentSelectorField() {
        setType(FieldType.DependentSelector);
        items = new ArrayList<>();
        ids = new ArrayList<>();
    }

    /**
     * Copies both arguments into the field's own lists, so later changes to the caller's lists do
     * not reach the field. ArrayList.addAll throws NullPointerException on a null argument.
     */
    public DependentSelectorField(List<String> ids, List<HierarchySelectorItem> items) {
        this();
        this.items.addAll(items);
        this.ids.addAll(ids);
    }

    /**
     * Returns the live internal list, widened to SelectorItem. Callers can read the children
     * through the HierarchySelectorItem elements.
     */
    public List<? extends SelectorItem> getItems() {
        return items;
    }

    public List<String> getIds() {
        return ids;
    }

    /**
     * Deliberately empty: all content comes from the constructor.
     */
    @Override
    public void init(ExchangeData data) {
    }
}
