/*
 * Looks for the menu item whose service code equals the given code, storing it and returning false
 * on a match; getMenuItem stays null until then.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;

public class MenuByCodeVisitor extends MenuVisitorAdapter {

    private MenuItem menuItem;
    private int code;

    public MenuByCodeVisitor(int code) {
        this.code = code;
    }

    @Override
    public boolean onMenuItem(MenuItem mi) {
        if (mi.getService().getCode() == code) {
            menuItem = mi;
            return false;
        }
        return true;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }

}
