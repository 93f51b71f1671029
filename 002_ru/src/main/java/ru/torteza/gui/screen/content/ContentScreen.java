/*
 * Extends Screen with hooks for after showing and after hiding.
 */
package ru.torteza.gui.screen.content;

import ru.torteza.gui.screen.Screen;

public interface ContentScreen extends Screen {
    void afterShow();

    void afterHide();
}
