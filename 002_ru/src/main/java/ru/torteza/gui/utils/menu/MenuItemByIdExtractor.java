/*
 * Picks out in one traversal both the menu items whose own menu item id is in the candidate set
 * and the groups whose id is in the same set. MenuUtils uses it to resolve a group's menu group
 * keys, which may name either kind.
 */
package ru.torteza.gui.utils.menu;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

/**
 * Визитор - выбирающий menu items по id. 
 */
public class MenuItemByIdExtractor extends MenuVisitorAdapter {
  
  private Set<Integer> candidates;
  private List<MenuItem> menuItems;
  private List<ServiceType> serviceTypes;
  
  public MenuItemByIdExtractor(Set<Integer> candidates) {
    if (candidates == null) {
      throw new NullPointerException();
    }
    this.candidates = candidates;
    this.menuItems = new LinkedList<>();
    this.serviceTypes = new LinkedList<>();
  }
  
  @Override
  public boolean onMenuItem(MenuItem mi) 
  {
    // Matches on the menu item id, not the service id as MenuItemExtractor does.
    if (candidates.contains(mi.getIdMenuItem())) 
    {
      menuItems.add(mi);
    }
    return true;
}
  
  @Override
  public boolean onGroup(ServiceType st){
    // Scans the candidates once per group; a set holds no duplicate ids, so a group is added at
    // most once.
    for(java.lang.Integer needID:candidates){
      if(st.getId()==needID){
        serviceTypes.add(st);
      }
    }
    return true;
  }
  
  public List<MenuItem> getMenuItems() {
    return menuItems;
  }
  
  public List<ServiceType> getServiceTypes() {
    return serviceTypes;
  }
  
}
