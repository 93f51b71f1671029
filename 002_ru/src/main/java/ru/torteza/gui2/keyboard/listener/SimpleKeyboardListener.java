package ru.torteza.gui2.keyboard.listener;

import ru.torteza.gui2.keyboard.KeyboardAdapter;
import ru.torteza.gui2.screen.textfield.InputFieldModel;

/**
 * Класс-слушатель клавиатуры. Используется для управления простым вводом
 * в поле ввода. Нажатия клавиш и очистка передаются полю ввода
 *
 */
public class SimpleKeyboardListener extends KeyboardAdapter {
    /** Поле ввода */
    private InputFieldModel model;

    /**
     * Пустой конструктор слушателя нажатия кнопок.
     * Для работы необходимо дополнительно задать поле ввода с помощью метода {@link #setModel}
     */
    public SimpleKeyboardListener() {
    }

    /**
     * Конструктор слушателя клавиатуры
     * @param model поле ввода, которое обрабатывает нажатия кнопок на клавиатуре
     */
    public SimpleKeyboardListener(InputFieldModel model) {
        this.model = model;
    }

    /**
     * Задать поле ввода для управления
     * @param model поле ввода
     */
    public void setModel(InputFieldModel model) {
        this.model = model;
    }

    /**
     * Clear, backspace and key presses all need a model. After the empty constructor, setModel
     * must be called first. Enter and cancel are not overridden here.
     */
    @Override
    public void onClear() {
        model.clear();
    }

    @Override
    public void onClearLast() {
        model.clearLast();
    }

    @Override
    public void onKeyPress(char key) {
        model.add(key);
    }
}
