/*
 * Forwards key presses, clear and clear-last events to the input field model set by setModel;
 * until a model is set, these events are dropped.
 */
package ru.torteza.gui2.keyboard.letter;

import ru.torteza.gui2.keyboard.KeyboardAdapter;
import ru.torteza.gui2.screen.textfield.InputFieldModel;

/**
 * Передает нажатия клавиш в модель поля ввода
 */
public class ModelKeyboardListener extends KeyboardAdapter{

    private InputFieldModel model;

    public void setModel(InputFieldModel model) {
        this.model = model;
    }

    @Override
    public void onKeyPress(char key) {
        if(model != null) model.add(key);
    }

    @Override
    public void onClear() {
        if(model != null) model.clear();
    }

    @Override
    public void onClearLast() {
        if(model != null) model.clearLast();
    }
}
