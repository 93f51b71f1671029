/*
 * Callbacks for PIN entry: onActivate receives the entered code and onClose reports dismissal.
 */
package ru.torteza.gui.screen.popup.cbc;

public interface PinCodeListener {

    void onActivate(String pinCode);

    void onClose();
}
