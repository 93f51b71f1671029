package ru.torteza.gui.screen.content.menu;

import ru.torteza.reference.menu.MenuItem;
import ru.torteza.reference.menu.MenuItemState;

/**
 * Linear lookups of MenuItemState by service id. With duplicate ids the first match in the array
 * wins.
 */
public class StateUtil {

  /**
   * Возвращает состояние элемента меню
   * @param menuItem пункт меню
   * @param menuItemStates состояния меню
   * @return состояние для данного элемента меню или null
   */
  public static MenuItemState getState(MenuItem menuItem, MenuItemState[] menuItemStates) {
    if (menuItem == null) {
      return null;
    } else if (menuItemStates != null) {
      //Пробегаем все состояния услуг
      for (MenuItemState mis : menuItemStates) {
        // An item without a service never matches and gets null.
        if (menuItem.getService() != null && menuItem.getService().getId() == mis.getServiceId()) {
          return mis;
        }
      }
    }
    return null;
  }

  /**
   * Возвращает состояние услуги по id
   * @param serviceId id услуги
   * @param menuItemStates состояния меню
   * @return состояние услуги или null
   */
  public static MenuItemState getState(int serviceId, MenuItemState[] menuItemStates) {
    if (menuItemStates != null) {
      //Пробегаем все состояния услуг
      for (MenuItemState mis : menuItemStates) {
        // The array order decides which state is returned.
        if (serviceId == mis.getServiceId()) {
          return mis;
        }
      }
    }
    return null;
  }
}
