/*
 * Digit buttons come from create(i); createX and createC make the two extra keys.
 */
package ru.torteza.gui2.keyboard.digital;

import ru.torteza.gui.components.button.ClickButton;

public interface DigitalKeyFactory {
    public ClickButton create(int i);
    public ClickButton createX();
    public ClickButton createC();
}
