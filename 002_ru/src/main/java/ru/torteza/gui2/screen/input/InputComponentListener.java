/*
 * Callbacks an input uses to report that it was selected, together with its model and keyboard, or
 * that it changed.
 */
package ru.torteza.gui2.screen.input;

import ru.torteza.gui2.screen.textfield.InputFieldModel;
import ru.torteza.input.model.field.text.Keyboard;

public interface InputComponentListener {
    void onSelect(InputComponent source, InputFieldModel model, Keyboard keyboard);

    void onChange();
}
