package ru.torteza.gui.screen.shell.panel;

import javax.swing.Icon;

import ru.torteza.gui.screen.Screen;

/**
 * Панель заголовка
 */
public interface HeaderPanel extends Screen {

    /** Инициализация панели */
    void init(String shellName);

    /** Иконка */
    void setIcon(Icon icon);

    /** Название */
    void setText(String text);

}
