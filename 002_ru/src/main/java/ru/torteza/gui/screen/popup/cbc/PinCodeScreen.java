/*
 * Popup screen for PIN entry that is initialised with a locale and reports to registered
 * PinCodeListeners.
 */
package ru.torteza.gui.screen.popup.cbc;

import java.util.Locale;

import ru.torteza.gui.screen.popup.PopupScreen;

public interface PinCodeScreen extends PopupScreen {

    public void init(Locale locale);
    
    public void addListener(PinCodeListener listener);
}
