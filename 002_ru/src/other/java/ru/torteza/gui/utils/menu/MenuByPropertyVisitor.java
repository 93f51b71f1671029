/*
 * Collects menu items whose service properties contain the given key. Items blocked by their
 * schedule, or marked hidden in the menu item states loaded at construction, are skipped. With no
 * regex, or a blank one, any non-blank value matches; otherwise the whole value must match the
 * regex. Every visit returns true, so the whole tree is scanned.
 */
package ru.torteza.gui.utils.menu;

import java.util.LinkedList;
import java.util.List;

import ru.torteza.gui.screen.content.menu.StateUtil;
import ru.torteza.reference.ReferenceException;
import ru.torteza.reference.ReferenceManager;
import ru.torteza.reference.menu.ButtonStatus;
import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

public class MenuByPropertyVisitor extends MenuVisitorAdapter {
  
  private List<MenuItem> items;
  private String property;
  private String propertyRegex;
  private MenuItemState[] menuItemStates;
  
  public MenuByPropertyVisitor(String property) {
    this(property, null);
  }
  
  public MenuByPropertyVisitor(String property, String propertyRegex) {
    this.property = property;
    this.propertyRegex = propertyRegex;
    this.items = new LinkedList<>();
    try {
      // If the states cannot be loaded, the exception is swallowed and the array stays null.
      menuItemStates = ReferenceManager.getInstance().getMenuItemStates();
    } catch (ReferenceException e) {
    }
  }
  
  @Override
  public boolean onMenuItem(MenuItem mi) {
    if (mi != null && mi.getService() != null && mi.getService().getProperties() != null) {

      if(MenuUtils.isMenuItemBlockedSchedule(mi))
        return true;      
      MenuItemState mis = StateUtil.getState(mi, menuItemStates);
      if(mis!=null && mis.getButtonStatus()==ButtonStatus.Hidden)
        return true;
      
      if (mi.getService().getProperties().containsKey(property)) { 
        // The value is cast to String, so a non-String value under this key throws
        // ClassCastException out of the visit.
        String val = (String) mi.getService().getProperties().get(property);
        if (propertyRegex == null || propertyRegex.trim().isEmpty()) {
          if (val != null && !val.trim().isEmpty()) {
            items.add(mi);
          }
        } else {
          // String.matches needs the whole value to match: for example, the regex 7\d+ accepts 789
          // but not 1789.
          if (val != null && val.matches(propertyRegex)) {
            items.add(mi);
          }
        }
      }
      return true;
    } else {
      return true;
    }
  }
  
  public List<MenuItem> getItems() {
    return items;
  }
    
}
