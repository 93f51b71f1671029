/*
 * Contract for one screen input: validation, moving its value to and from a shared data map,
 * focus, warning and help text.
 */
package ru.torteza.gui2.screen.input;

import java.util.Map;

import javax.swing.JComponent;

public interface InputComponent {
    boolean isValid();

    void putData(Map<String, Object> data);

    void update(Map<String, Object> data);

    void getFocus();

    void onLostFocus();

    void setWarning(boolean warning);

    String getHelp();

    JComponent getComponent();
}
