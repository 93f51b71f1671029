/*
 * Collects, in visit order, every menu item whose service name contains the given text, ignoring
 * case. The walk is never stopped early, because onMenuItem always returns true.
 */
package ru.torteza.gui.utils.menu;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.reference.menu.MenuItem;

public class MenuByNameVisitor extends MenuVisitorAdapter {

  private List<MenuItem> items;
  private String name;

  public MenuByNameVisitor(String name) {
    if (name == null) {
      throw new NullPointerException();
    }
    // The needle is lower-cased once here, so each visit only lower-cases the service name; a null
    // name is rejected up front.
    this.name = name.toLowerCase();
    this.items = new LinkedList<MenuItem>();
  }

  @Override
  public boolean onMenuItem(MenuItem mi) {
    // TODO какая-нибудь нормальная проверка
    if (mi.getService().getName().toLowerCase().contains(name)) {
      items.add(mi);
    }
    return true;
  }

  public List<MenuItem> getItems() {
    return items;
  }
}
