/*
 * Service search screen that is set up once with a locale and then refreshed with string-keyed
 * menu items; its events go to SearchServiceListener.
 */
package ru.torteza.gui.screen.content.other;

import java.util.Locale;
import java.util.Map;

import ru.torteza.gui.screen.content.ContentScreen;
import ru.torteza.reference.menu.MenuItem;

/**
 * Окно для поиска услуг
 *
 */
public interface SearchServiceScreen extends ContentScreen {

  public void init(Locale loc);

  /**
   * The redirect flag comes with every item update rather than being set once in init.
   */
  public void updateItems(Map<String, MenuItem> list, boolean isRedirectAllowed);

  public void addListener(SearchServiceListener l);
}
