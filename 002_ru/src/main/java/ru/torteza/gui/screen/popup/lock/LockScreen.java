/*
 * Popup screen for locking that shows text and reports area clicks to a listener.
 */
package ru.torteza.gui.screen.popup.lock;

import ru.torteza.gui.screen.popup.PopupScreen;

/**
 * Интерфейс экрана блокировки
 */
public interface LockScreen extends PopupScreen {

    void setText(String text);

    void setListener(LockScreenListener listener);

}
