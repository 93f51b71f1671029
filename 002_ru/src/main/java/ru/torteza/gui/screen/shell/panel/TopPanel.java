/*
 * Shell panel that shows or hides a popup screen and can be repainted.
 */
package ru.torteza.gui.screen.shell.panel;

import ru.torteza.gui.screen.Screen;
import ru.torteza.gui.screen.popup.PopupScreen;

public interface TopPanel extends Screen {

    /** Показать/скрыть попап */
    void showPopup(PopupScreen popup);

    void repaint();
}
