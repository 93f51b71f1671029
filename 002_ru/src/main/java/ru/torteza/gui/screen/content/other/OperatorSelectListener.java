/*
 * Callbacks from operator selection: the chosen menu item, or leaving without a choice.
 */
package ru.torteza.gui.screen.content.other;

import ru.torteza.reference.menu.MenuItem;

public interface OperatorSelectListener {

  void onSelect(MenuItem termInfo);

  void onExit();
}
