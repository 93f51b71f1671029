/*
 * Callbacks from the service search screen: model text changes, feedback redirect, item selection
 * and exit.
 */
package ru.torteza.gui.screen.content.other;

import ru.torteza.reference.menu.MenuItem;

/**
 * Слушатель экрана по поиску услуг
 *
 */
public interface SearchServiceListener {

  void onModelChange(String model);

  void onFeedBackRedirect();

  void onSelect(MenuItem mi);

  void onExit();
}
