/*
 * Popup screen shown while waiting, whose text can be changed.
 */
package ru.torteza.gui.screen.popup.wait;

import ru.torteza.gui.screen.popup.PopupScreen;

/**
 * Интерфейс ожидания
 */
public interface WaitScreen extends PopupScreen {

    void setText(String text);

}
