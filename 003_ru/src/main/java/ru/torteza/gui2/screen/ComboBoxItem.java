package ru.torteza.gui2.screen;

import java.util.Objects;

import ru.torteza.input.model.field.selector.SelectorItem;

/**
 * Пункт выбора на экране: значение, название, текст для показа в списке и исходный пункт
 * селектора (может отсутствовать). Пункты с одним значением равны, поэтому выбор по
 * сохранённому значению находит пункт списка.
 */
public class ComboBoxItem {

    private final String value;
    private final String title;
    private final String selectorTitle;
    private final SelectorItem item;

    public ComboBoxItem(String value, String title, String selectorTitle, SelectorItem item) {
        this.value = value;
        this.title = title;
        this.selectorTitle = selectorTitle;
        this.item = item;
    }

    public String getValue() {
        return value;
    }

    public String getTitle() {
        return title;
    }

    public String getSelectorTitle() {
        return selectorTitle;
    }

    public SelectorItem getItem() {
        return item;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ComboBoxItem && Objects.equals(value, ((ComboBoxItem) obj).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    /**
     * A combo box shows this text.
     */
    @Override
    public String toString() {
        return selectorTitle != null ? selectorTitle : title;
    }
}
