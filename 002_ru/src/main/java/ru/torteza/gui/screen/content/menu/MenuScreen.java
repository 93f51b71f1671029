package ru.torteza.gui.screen.content.menu;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.reference.service.ServiceType;

/**
 * Интерфейс для экрана с меню
 *
 */
public interface MenuScreen extends ContentScreen {

  /**
   * Установка меню
   * @param menu параметры меня
   */
  void setMenu(MenuParams menu);

  /**
   * Перейти в корень меню
   */
  void toRootLayer() throws Exception;

  /**
   * Установка слушателя меню для экрана
   * @param l Слушатель меню
   */
  void setListener(MenuListener l);

  /**
   * Возврат в главное меню со сбросом меню в исходное состояние(т.е. в корень)
   */
  void restore();

  /**
   * Переход к экрану для данной услуги
   * @param st услуга
   */
  public void toServiceType(ServiceType st) throws Exception;
}
