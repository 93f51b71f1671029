/*
 * Marker type for screens that are shown as popups; adds nothing to Screen.
 */
package ru.torteza.gui.screen.popup;

import ru.torteza.gui.screen.Screen;

public interface PopupScreen extends Screen {
}
