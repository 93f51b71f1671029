package ru.torteza.gui.screen.shell.panel;

import ru.torteza.gui.screen.Screen;
import ru.torteza.gui.screen.content.ContentScreen;

/**
 * Панель контента
 */
public interface ContentPanel extends Screen {

    /** Отобразить экран */
    void setScreen(ContentScreen screen);

}
