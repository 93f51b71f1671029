/*
 * Finds the menu item for a service code and stops the walk at the first hit: a direct code match
 * keeps that item, and a match among child services keeps a copy whose copied service carries the
 * code as its id.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

public class MobileSearchVisitor extends MenuVisitorAdapter {
    private MenuItem menuItem;
    private int code;

    public MobileSearchVisitor(int code) {
        this.code = code;
    }

    public boolean onMenuItem(MenuItem mi) {
        if (mi.getService().getCode() == code){
            menuItem = mi;
            return false;
        }

        if (mi.getService().getChildServices() != null && mi.getService().getChildServices().contains(code)) {
            menuItem = new MenuItem(mi);
            Service srv = new Service(mi.getService());
            srv.setId(code);
            menuItem.setService(srv);
            return false;
        }

        return true;
    }

    public MenuItem getMenuItem() {
        return menuItem;
    }
}
