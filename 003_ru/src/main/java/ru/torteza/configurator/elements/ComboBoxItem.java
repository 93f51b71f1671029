package ru.torteza.configurator.elements;

/**
 * An entry of a configurator combo box: the value it stands for and the title shown. Two items
 * are equal when their values are, so an item made with any title selects the matching entry.
 */
public class ComboBoxItem {
    private final Object object;
    private final String title;

    public ComboBoxItem(Object object, String title) {
        this.object = object;
        this.title = title;
    }

    public Object getObject() {
        return object;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ComboBoxItem)) return false;
        Object other = ((ComboBoxItem) o).object;
        return object == null ? other == null : object.equals(other);
    }

    @Override
    public int hashCode() {
        return object == null ? 0 : object.hashCode();
    }

    @Override
    public String toString() {
        return title == null ? String.valueOf(object) : title;
    }
}
