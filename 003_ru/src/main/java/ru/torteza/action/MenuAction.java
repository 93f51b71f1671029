/*
 * Wraps a menu item as an action: executing it asks the shared AppEnvironment instance to open
 * that item, and its type is always TYPE_MENU.
 */
package ru.torteza.action;

import ru.torteza.app.AppEnvironment;
import ru.torteza.reference.menu.MenuItem;

public final class MenuAction implements Action2 {

    private MenuItem menuItem;

    public MenuAction(MenuItem menuItem) {
        this.menuItem = menuItem;
    }

    @Override
    public final void execute() {
        AppEnvironment.getInstance().open(menuItem);
    }

    @Override
    public final int getType() {
        return TYPE_MENU;
    }

}
