/*
 * Finds the first visited menu item whose service has the requested id, or, when child search is
 * on, lists that id among its child services. onMenuItem then returns false to stop the walk.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;

public class MenuByServiceIdVisitor extends MenuVisitorAdapter {
  private MenuItem menuItem;
  private int serviceId;
  private boolean withChilds;

  public MenuByServiceIdVisitor(int serviceId) {
    // Child services are searched by default.
    this(serviceId, true);
  }

  public MenuByServiceIdVisitor(int serviceId, boolean withChilds) {
    this.serviceId = serviceId;
    this.withChilds = withChilds;
  }

  @Override
  public boolean onMenuItem(MenuItem mi) {
    if (mi.getService().getId() == serviceId || (withChilds
        && mi.getService().getChildServices() != null && mi.getService()
        .getChildServices().contains(serviceId))) {
      menuItem = mi;
      return false;
    } else {
      return true;
    }
  }

  public MenuItem getMenuItem() {
    // Null when no visited item matched.
    return menuItem;
  }
}
