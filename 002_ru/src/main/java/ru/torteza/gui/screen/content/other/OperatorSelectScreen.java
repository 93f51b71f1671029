/*
 * Operator selection screen, filled from one OperatorSelectInit, that reports selection and exit
 * to added listeners.
 */
package ru.torteza.gui.screen.content.other;

import ru.torteza.gui.screen.content.ContentScreen;

public interface OperatorSelectScreen extends ContentScreen {

  void init(OperatorSelectInit init);

  void addListener(OperatorSelectListener l);
}
