/*
 * Pairs a menu item with its state so the two travel together through the hot-key lists and
 * comparators. The state may be null, since the visitors store whatever StateUtil.getState
 * returned.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

/**
 * Класс, который одновременно содержит пункт меню и его состояние
 */
public class ComplexMenuItem {

    private MenuItem menuItem;
    private MenuItemState state;

    public ComplexMenuItem(MenuItem menuItem, MenuItemState state) {
        this.menuItem = menuItem;
        this.state = state;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

    public MenuItemState getState() {
        return state;
    }
}
