package ru.torteza.gui.screen.shell.panel;

/**
 * Слушатель кнопок
 */
public interface ButtonPanelListener {

    /** Нажатие кнопки: Предложить */
    void onOfferPress();

    /** Нажатие кнопки: Помощь */
    void onAssistancePress();

    /** Нажатие кнопки: Назад */
    void onBackPress();

}
