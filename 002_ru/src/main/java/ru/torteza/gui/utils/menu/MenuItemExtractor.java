/*
 * Collects every visited menu item whose service id is in the candidate set, keeping visit order
 * and never stopping the walk early.
 */
package ru.torteza.gui.utils.menu;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.torteza.reference.menu.MenuItem;

/**
 * Визитор - выбирающий сервисы по id. 
 */
public class MenuItemExtractor extends MenuVisitorAdapter {
  
  private Set<Integer> candidates;
  private List<MenuItem> menuItems;
  
  public MenuItemExtractor(Set<Integer> candidates) {
    // A null set is rejected here so that onMenuItem can query it without a check.
    if (candidates == null) {
      throw new NullPointerException();
    }
    this.candidates = candidates;
    this.menuItems = new LinkedList<>();
  }
  
  @Override
  public boolean onMenuItem(MenuItem mi) {
    if (candidates.contains(mi.getService().getId())) {
      menuItems.add(mi);
    }
    return true;
  }
  
  public List<MenuItem> getMenuItems() {
    return menuItems;
  }
  
}
