package ru.torteza.gui2.screen;

import javax.swing.JPanel;

import ru.torteza.gui2.keyboard.KeyboardListener;
import ru.torteza.gui2.screen.listener.ng.ActionNotifier;
import ru.torteza.input.model.field.InitException;
import ru.torteza.input.model.screen.Event;
import ru.torteza.input.model.screen.description.ScreenDescription;

/**
 * Общий интерфейс для взаимодействия с экранами
 *
 */
public interface CommonScreen {
    /**
     * Метод инициализации экрана
     * @param sd данные на инициализацию экрана
     * @param si данные для инициализации экрана
     * @throws ru.torteza.input.model.field.InitException - произошли ошибки при инициализации данных
     */
    void init(ScreenDescription sd, ScreenInit si) throws InitException;

    /**
     * Задать слушателя экрана
     * @param listener слушатель экрана
     */
    void setListener(ScreenListener listener);

    /**
     * Получить слушатель информации о использовании клавиатуры
     * @return слушатель использования клавиатуры
     */
    KeyboardListener getKeyboardListener();
    
    /**
     * Получить контейнер с элементами экрана.
     * Контейнер используется для отображения в основном окне
     * @return контейнер с элементами экрана
     */
    JPanel getPanel();

    /**
     * The base classes map an event to an action id through the description's event rules.
     */
    void onEvent(Event event);

    /**
     * The base classes drop events silently when this returns null.
     */
    ActionNotifier getActionNotifier();
}
