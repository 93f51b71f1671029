package ru.torteza.gui.screen.shell.panel;

import ru.torteza.gui.screen.Screen;

/**
 * Панель шелла
 */
public interface ShellPanel extends Screen {

    /** Получить TopPanel */
    TopPanel getTopPanel();

    /** Получить заголовок */
    HeaderPanel getHeaderPanel();

    /** Получить панель контента */
    ContentPanel getContentPanel();

    /** Получить панель кнопок */
    ButtonPanel getButtonPanel();

    /** Получить  информационную панель */
    InfoPanel getInfoPanel();

}
