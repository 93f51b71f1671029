/*
 * Default visitor that accepts every group, continues after every item and group, and asks for no
 * second pass from onEnd, so subclasses override only the hooks they need.
 */
package ru.torteza.gui.utils.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.service.ServiceType;

public class MenuVisitorAdapter implements MenuVisitor {

  @Override
  public boolean onMenuItem(MenuItem mi) {
    return true;
  }
  
  @Override
  public boolean onGroup(ServiceType st) {
    return true;
  }
  
  @Override
  public boolean onEnd() {
    return false;
  }
  
  @Override
  public boolean processGroup(ServiceType st) {
    return true;
  }
}
