package ru.torteza.app.context.handler;

import ru.torteza.hdw.dev.keyboard.KeyboardDevice;
import ru.torteza.module.ModuleTypeListener;

/**
 * Используется для выключения USB клавиатуры при фоновых действиях при помощи специального слушателя
 */
public class ExtKeyboardDisabler implements ModuleTypeListener {


    @Override
    public void onChange(int moduleType) {
        // Only module types 1 and 0 touch the keyboard device; any other type is ignored.
        if ((moduleType == 1) || (moduleType == 0)) {
            KeyboardDevice.getInstance().getKeyboardState();
        }
    }

}
