/*
 * Finds the first menu item whose service code equals the requested code and stops the walk there.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.Service;

/**
 * Визитор для поиска сервиса по коду
 * 
 */
public class MobileSearchVisitor extends MenuVisitorAdapter {

  private MenuItem menuItem;
  private int code;

  public MobileSearchVisitor(int code) {

    this.code = code;
  }

  @Override
  public boolean onMenuItem(MenuItem mi) {
    if (mi.getService().getCode() == code) {
      menuItem = mi;
      return false;
    } else if ((mi.getService().getChildServices() != null) && mi.getService().getChildServices().contains(code)) {
      menuItem = new MenuItem(mi);
      Service srv = new Service(mi.getService());
      srv.setId(code);
      menuItem.setService(srv);
      return false;
    } else {
      return true;
    }
  }

  public MenuItem getMenuItem() {
    return menuItem;
  }
}
