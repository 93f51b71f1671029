package ru.torteza.gui.screen.content.menu;

import java.util.Locale;
import java.util.Map;

import ru.torteza.provider.ProviderType;
import ru.torteza.reference.menu.MenuItem;

/**
 * Слушатель действий в меню
 *
 */
public interface MenuListener {

  /**
   * Вызывается при выборе элемента меню
   * @param item пункт меню
   * @param enteredInfo - введенная для услуги информация
   */
  void onUserAction(MenuItem item, Map<String, Object> enteredInfo);

  /**
   * ВЫзывается при переключении языка
   * @param langCode Код языка
   * @return локаль
   */
  Locale onLangSelection(String langCode);

  /**
   * Вызывается при редиректе на услугу
   */
  void onRedirect(int ID);

  /**
   * Вызывается при смене провайдера
   * @param type провайдер
   */
  void onProvider(ProviderType type);

  /**
   * Вызывается при вводе телефона
   * @param str Телефон
   */
  void onUserAction(String str);


}
