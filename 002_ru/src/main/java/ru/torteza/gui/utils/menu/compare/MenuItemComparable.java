/*
 * Wraps a non-null ComplexMenuItem so the hotkey, rate and menu comparators can sort it. It reads
 * the hotkey position, sort order and rate from the wrapped menu item, and getItem returns that
 * item after sorting.
 */
package ru.torteza.gui.utils.menu.compare;

import ru.torteza.gui.utils.menu.ComplexMenuItem;

public class MenuItemComparable implements HotComparable, MenuComparable {
    private ComplexMenuItem item;

    public MenuItemComparable(ComplexMenuItem item) {
        if(item == null) {
            throw new NullPointerException();
        }
        this.item = item;
    }

    @Override
    public Short getHotPosition() {
        return item.getMenuItem().getHotkeyPosition();
    }

    public ComplexMenuItem getItem() {
        return item;
    }

    @Override
    public Short getPosition() {
        return item.getMenuItem().getSortOrder();
    }

    @Override
    public Integer getRate() {
        return item.getMenuItem().getRate();
    }
}
