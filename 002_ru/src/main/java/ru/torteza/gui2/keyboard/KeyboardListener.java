/*
 * Callbacks for key presses and editing actions from an on-screen keyboard.
 */
package ru.torteza.gui2.keyboard;

public interface KeyboardListener {
    void onKeyPress(char key);
    void onClear();
    void onClearLast();
    void onCancel();
    void onEnter();
}
