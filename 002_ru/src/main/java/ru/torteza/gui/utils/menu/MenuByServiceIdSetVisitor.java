/*
 * Gathers, in visit order, every menu item whose service id is in the given set, and keeps
 * visiting to the end of the tree.
 */
package ru.torteza.gui.utils.menu;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.torteza.reference.menu.MenuItem;

public class MenuByServiceIdSetVisitor extends MenuVisitorAdapter {
  private List<MenuItem> menuItems = new LinkedList<MenuItem>();
  private Set<Integer> services;

  public MenuByServiceIdSetVisitor(Set<Integer> services) {
    // The set is stored as passed in, not copied, so matching sees any later changes the caller
    // makes to it.
    this.services = services;
  }

  @Override
  public boolean onMenuItem(MenuItem mi) {
    if (services.contains(mi.getService().getId())) {
      menuItems.add(mi);
    }
    return true;
  }

  public List<MenuItem> getMenuItem() {
    return menuItems;
  }
}
