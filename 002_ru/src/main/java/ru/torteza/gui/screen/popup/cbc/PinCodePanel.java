/*
 * Abstracts the view behind PIN entry, so the screen logic can wire its buttons, labels and
 * keyboard without knowing the layout; init passes in the locale.
 */
package ru.torteza.gui.screen.popup.cbc;

import java.util.Locale;

import javax.swing.JLabel;
import javax.swing.JPanel;

import ru.torteza.gui.components.button.ClickButton;
import ru.torteza.gui2.keyboard.GuiKeyboard;

public interface PinCodePanel {

    public void init(Locale locale);

    public ClickButton getActivateButton();

    public ClickButton getCloseButton();

    public JLabel getViewLabel();

    public JLabel getFailLabel();

    public GuiKeyboard getKeyboard();

    public JPanel getPanel();
}
