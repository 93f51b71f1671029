/*
 * Selector item that forms a tree. Each item keeps the title and value handled by SelectorItem,
 * plus a list of child items of the same type. A leaf has a null or empty list.
 */
package ru.torteza.input.model.field.selector.dependent;

import java.util.List;

import ru.torteza.input.model.field.selector.SelectorItem;

/**
 * Класс иерархического элемента селектора. Содержит список дочерних элементов
 *
 * @see ru.torteza.input.model.field.selector.dependent.DependentSelectorField
 */
public class HierarchySelectorItem extends SelectorItem {

    public static final long serialVersionUID = 0;

    /**
     * Stored by reference, with no copy. The no-argument constructor leaves it null.
     */
    private List<HierarchySelectorItem> items;

    public HierarchySelectorItem() {
    }

    public HierarchySelectorItem(String title, String value, List<HierarchySelectorItem> items) {
        super(title, value);
        this.items = items;
    }

    public HierarchySelectorItem(String title, String titleId, String value, String image, boolean enable, List<HierarchySelectorItem> items) {
        super(title, titleId, value, image, enable);
        this.items = items;
    }

    public List<HierarchySelectorItem> getItems() {
        return items;
    }

    public void setItems(List<HierarchySelectorItem> items) {
        this.items = items;
    }

    @Override
    public String toString() {
        // Prints only the children, not the title or value. Nested children print recursively
        // through the list's own toString.
        return "HierarhySelectorItem{" +
                "items=" + items +
                '}';
    }
}
