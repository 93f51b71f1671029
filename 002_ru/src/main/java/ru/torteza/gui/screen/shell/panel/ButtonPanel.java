package ru.torteza.gui.screen.shell.panel;

import ru.torteza.gui.screen.Screen;

/**
 * Панель кнопок
 * 
 * Используется слушатель ButtonPanelListener
 */
public interface ButtonPanel extends Screen {

    /** Инициализация панели */
    void init(String shellName);

    /** Доступность кнопки: Предложить */
    void setOfferEnable(boolean enable);

    /** Доступность кнопки: Помощь */
    void setAssistanceEnable(boolean enable);

    /** Доступность кнопки: Назад */
    void setBackEnable(boolean enable);

    /** Текст кнопки Назад */
    void setBackText(String text);

    /** Добавить слушатель */
    void addListener(ButtonPanelListener listener);

}
