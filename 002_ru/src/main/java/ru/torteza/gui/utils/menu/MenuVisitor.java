package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public interface MenuVisitor {

  /**
   * 
   * @param mi current menu item
   * @return false if method stop
   */
  public boolean onMenuItem(MenuItem mi);
  
  /**
   * Returning false skips the group with its items and subgroups without stopping the walk.
   */
  public boolean processGroup(ServiceType st);
  
  /**
   * @param st current group 
   * @return false if method stop
   */
  public boolean onGroup(ServiceType st);
  
  /**
   * 
   * @return true - repeat tree processing
   */
  public boolean onEnd();

}
